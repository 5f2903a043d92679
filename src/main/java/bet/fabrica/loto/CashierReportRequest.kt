/*
 * Defines the request fields for a cashier report and a suspend helper that loads one report into
 * shared Compose state. onRequest is true while loadSellerCashierReport runs and false once it
 * returns.
 */
package bet.fabrica.loto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The fields stand in the order loadSellerCashierReport passes them: client, to, option, from.
 */
data class CashierReportRequest(
    val client: String?,
    val to: String?,
    val option: String?,
    val from: String?
)

suspend fun requestCashierReport(
    onRequest: MutableState<Boolean>,
    cashier: MutableState<CashierReportResponse?>,
    userToken: State<String>,
    authViewModel: AuthViewModel,
    selectedModule: MutableState<KeyValueItem>,
    toDate: MutableState<String>,
    fromDate: MutableState<String>
) {
    onRequest.value = true

    /**
     * Sends the selected module's id, not its label, and the result replaces any earlier report.
     */
    cashier.value = loadSellerCashierReport(
        token = userToken.value,
        operator = authViewModel.operator.value,
        module = selectedModule.value.id,
        to = toDate.value,
        from = fromDate.value
    )

    println(cashier.value)
    /**
     * If loadSellerCashierReport throws, this line never runs and onRequest stays true.
     */
    onRequest.value = false
}
