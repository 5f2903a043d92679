/*
 * One row of a ResultItem's items, all text fields.
 */
package bet.fabrica.loto

data class ResultItemDetail(
    val position: String,
    val result: String,
    val detail: String
)
