/*
 * Holds one contest's identifier and its date fields, all kept as strings.
 */
package bet.fabrica.loto

data class Two500Contest(
    val contest: String,
    val date: String,
    val datetime: String,
    val formatted_date: String
)
