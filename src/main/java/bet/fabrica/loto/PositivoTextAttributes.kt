/*
 * Shared read-only maps passed as text styles to the Positivo printing code, each with the keys
 * size, align and bold.
 */
package bet.fabrica.loto

/**
 * Text attributes for the Positivo printer service: height, alignment and weight.
 */
val NORMAL_CENTER: Map<String, Any> = mapOf("size" to 24, "align" to "center", "bold" to false)
val NORMAL_BOLD_CENTER: Map<String, Any> = mapOf("size" to 24, "align" to "center", "bold" to true)
val TALL_LEFT: Map<String, Any> = mapOf("size" to 32, "align" to "left", "bold" to false)
val TALL_RIGHT: Map<String, Any> = mapOf("size" to 32, "align" to "right", "bold" to false)
/**
 * TALL_CENTER is the only size-32 style that is bold.
 */
val TALL_CENTER: Map<String, Any> = mapOf("size" to 32, "align" to "center", "bold" to true)
val SINGLELINE_CENTER: Map<String, Any> = mapOf("size" to 16, "align" to "center", "bold" to false)
/**
 * DOUBLELINE holds the same entries as NORMAL_BOLD_CENTER.
 */
val DOUBLELINE: Map<String, Any> = mapOf("size" to 24, "align" to "center", "bold" to true)
