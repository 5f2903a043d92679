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

    @GET("jb/settings")
    suspend fun getJbSetting(@Header("Authorization") token: String, @Header("operator") operator: String): Response<JbSetting>

    @GET("jb/lotteries")
    suspend fun getJbLotteries(@Header("Authorization") token: String, @Header("operator") operator: String, @Query("date") date: String): Response<JbLotteriesResponse>

    @GET("jb/modalities")
    suspend fun getJbModalities(@Header("Authorization") token: String, @Header("operator") operator: String): Response<List<JbModality>>

    @POST("jb/bets")
    suspend fun jbRegisterBet(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: JbBetRequest): Response<JbBetResult>

    @POST("jb/copy-bet")
    suspend fun copyJbBet(@Header("Authorization") token: String, @Header("operator") operator: String, @Body data: CopyBetJbRequest): Response<CopyBetSearchResult>

    @GET("payments/{id}")
    suspend fun getPixPayment(@Header("Authorization") token: String, @Header("operator") operator: String, @Path("id") id: String): Response<PixPayment>

    @GET("jb/tickets/{id}")
    suspend fun getJbTicket(@Header("Authorization") token: String, @Header("operator") operator: String, @Path("id") id: Int): Response<JbTicket>
}
