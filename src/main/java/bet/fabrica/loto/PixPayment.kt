/*
 * A PIX payment: id, amount as a string, QR code and paid flag.
 */
package bet.fabrica.loto

data class PixPayment(
    val id: String,
    val amount: String,
    val qrcode: String,
    val paid: Boolean
)
