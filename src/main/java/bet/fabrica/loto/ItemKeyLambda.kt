/*
 * Turns a per-item key function into a lookup by index. An out-of-range index throws.
 */
package bet.fabrica.loto

private class ItemKeyLambda(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any = key(items[index])
}
