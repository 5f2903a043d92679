/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package bet.fabrica.loto

private class ItemContentTypeLambda(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? = contentType(items[index])
}
