package bet.fabrica.loto

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The betting back end. Every call but login carries the session token ("Bearer ...") and the
 * operator the seller belongs to.
 */
interface ApiService {
    @POST("auth/login")
    suspend fun login(@Header("operator") operator: String, @Body data: LoginRequest): Response<LoginResponse>

    @GET("auth/validate")
    suspend fun validateToken(@Header("Authorization") token: String, @Header("operator") operator: String): Response<ValidateTokenResponse>

    @GET("settings")
    suspend fun getSettings(@Header("Authorization") token: String, @Header("operator") operator: String): Response<AppSettings>

    @POST("terminal/activate")
    suspend fun activeTerminal(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: ActiveTerminalRequest): Response<ActiveTerminalResponse>

    @POST("tickets/search")
    suspend fun getTickets(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: TicketSearchRequest): Response<List<TicketList>>

    @POST("tickets/cancel")
    suspend fun cancelTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: CancelTicketRequest): Response<CancelTicketResponse>

    @GET("loto/2p500/extractions")
    suspend fun get2P500Extractions(@Header("Authorization") token: String, @Header("operator") operator: String): Response<List<Two500Extraction>>

    @POST("loto/2p500/random-hunch")
    suspend fun getRandomHunch(@Header("Authorization") userToken: String?, @Header("operator") operator: String?, @Body input: LotoHunchRequest): Response<LotoHunchResponse>

    @POST("loto/bets")
    suspend fun lotoRegisterBet(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: LotoBetRequest): Response<LotoBetResponse>

    @POST("loto/ticket")
    suspend fun getLotoTicket(@Header("Authorization") token: String?, @Header("operator") operator: String?, @Body data: LotoShowTicket): Response<LotoTicket>

    @POST("auth/password")
    suspend fun changePassword(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: ChangePassRequest): Response<Unit>

    @GET("regulation")
    suspend fun getRegulation(@Header("Authorization") token: String, @Header("operator") operator: String): Response<RegulationResponse>

    @POST("reports/sales")
    suspend fun getSalesReport(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: SalesReportRequest): Response<SalesReportResponse>

    @GET("cashier")
    suspend fun loadCashier(@Header("Authorization") token: String?, @Header("operator") operator: String?): Response<Cashier>

    @POST("cashier/report")
    suspend fun getCashierReport(@Header("Authorization") token: String?, @Header("operator") operator: String?, @Body data: CashierReportRequest): Response<CashierReportResponse>

    @POST("tickets/beat")
    suspend fun getBeatTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: BeatTicketRequest): Response<BeatTicketResponse>

    @POST("tickets/beat/confirm")
    suspend fun confirmBeatTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: BeatTicketConfirmRequest): Response<BeatTicketConfirmResponse>

    @GET("results/extractions")
    suspend fun getJbAllExtractions(@Header("Authorization") token: String?, @Header("operator") operator: String?, @Query("date") date: String?): Response<JbAllExtractionsResponse>

    @POST("results/draws")
    suspend fun getJbResults(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: JbResultsRequest): Response<List<JbResultDraw>>
}
