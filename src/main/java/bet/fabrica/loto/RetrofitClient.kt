package bet.fabrica.loto

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The back end's address: the system property "loto.api.url" when set, else this machine.
     */
    val BASE_URL: String = System.getProperty("loto.api.url") ?: "http://127.0.0.1:8765/api/"

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
