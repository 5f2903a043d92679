package bet.fabrica.loto

/** Corpo da consulta de bilhete. */
data class BeatTicketRequest(
    val modality: String,
    val coupon: String
)
