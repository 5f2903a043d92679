/*
 * Declares the back end as a Retrofit interface of suspend functions, each bound to a path
 * relative to the client's base URL. Every call returns a Response rather than a bare body, so an
 * HTTP error does not throw. The caller reads body(), which is null on a non-2xx status, and
 * errorBody() itself. Network and parsing failures still throw, which is why callers such as
 * searchCopyBet and getPixPayment wrap these calls in withContext(Dispatchers.IO) and try/catch.
 */
package bet.fabrica.loto

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The betting back end. Every call but login carries the session token ("Bearer ...") and the
 * operator the seller belongs to.
 */
interface ApiService {
    /**
     * Only the login call goes without an Authorization header; the operator header is still sent,
     * so the seller is resolved per operator.
     */
    @POST("auth/login")
    suspend fun login(@Header("operator") operator: String, @Body data: LoginRequest): Response<LoginResponse>

    @GET("auth/validate")
    suspend fun validateToken(@Header("Authorization") token: String, @Header("operator") operator: String): Response<ValidateTokenResponse>

    @GET("settings")
    suspend fun getSettings(@Header("Authorization") token: String, @Header("operator") operator: String): Response<AppSettings>

    @POST("terminal/activate")
    suspend fun activeTerminal(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: ActiveTerminalRequest): Response<ActiveTerminalResponse>

    /**
     * The reply is a bare JSON array, parsed into a list of TicketList.
     */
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

    /**
     * The headers are nullable, as in getRandomHunch, so a null value drops that header from the
     * request.
     */
    @POST("loto/ticket")
    suspend fun getLotoTicket(@Header("Authorization") token: String?, @Header("operator") operator: String?, @Body data: LotoShowTicket): Response<LotoTicket>

    /**
     * Unit means no body is read on success, so the caller can judge the outcome only by the
     * status code.
     */
    @POST("auth/password")
    suspend fun changePassword(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: ChangePassRequest): Response<Unit>

    @GET("regulation")
    suspend fun getRegulation(@Header("Authorization") token: String, @Header("operator") operator: String): Response<RegulationResponse>

    @POST("reports/sales")
    suspend fun getSalesReport(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: SalesReportRequest): Response<SalesReportResponse>

    /**
     * The headers are nullable, so a missing token or operator omits the header instead of failing
     * before the request is sent.
     */
    @GET("cashier")
    suspend fun loadCashier(@Header("Authorization") token: String?, @Header("operator") operator: String?): Response<Cashier>

    @POST("cashier/report")
    suspend fun getCashierReport(@Header("Authorization") token: String?, @Header("operator") operator: String?, @Body data: CashierReportRequest): Response<CashierReportResponse>

    @GET("jb/settings")
    suspend fun getJbSetting(@Header("Authorization") token: String, @Header("operator") operator: String): Response<JbSetting>

    /**
     * The date is sent as a "date" query parameter, and its format is decided by the caller.
     */
    @GET("jb/lotteries")
    suspend fun getJbLotteries(@Header("Authorization") token: String, @Header("operator") operator: String, @Query("date") date: String): Response<JbLotteriesResponse>

    @GET("jb/modalities")
    suspend fun getJbModalities(@Header("Authorization") token: String, @Header("operator") operator: String): Response<List<JbModality>>

    @POST("jb/bets")
    suspend fun jbRegisterBet(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: JbBetRequest): Response<JbBetResult>

    @POST("jb/copy-bet")
    suspend fun copyJbBet(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: CopyBetJbRequest): Response<CopyBetSearchResult>

    /**
     * The id is put into the path by Retrofit, which URL-encodes it. An id holding "/" therefore
     * cannot reach another route.
     */
    @GET("payments/{id}")
    suspend fun getPixPayment(@Header("Authorization") token: String, @Header("operator") operator: String, @Path("id") id: String): Response<PixPayment>

    /**
     * Unlike getPixPayment, this path id is an Int.
     */
    @GET("jb/tickets/{id}")
    suspend fun getJbTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Path("id") id: Int): Response<JbTicket>

    @POST("tickets/beat")
    suspend fun getBeatTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: BeatTicketRequest): Response<BeatTicketResponse>

    @POST("tickets/beat/confirm")
    suspend fun confirmBeatTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: BeatTicketConfirmRequest): Response<BeatTicketConfirmResponse>

    /**
     * A null date makes Retrofit omit the "date" query parameter entirely, and null headers are
     * omitted in the same way.
     */
    @GET("results/extractions")
    suspend fun getJbAllExtractions(@Header("Authorization") token: String?, @Header("operator") operator: String?, @Query("date") date: String?): Response<JbAllExtractionsResponse>

    @POST("results/draws")
    suspend fun getJbResults(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: JbResultsRequest): Response<List<JbResultDraw>>
}
