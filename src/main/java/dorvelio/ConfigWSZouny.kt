/*
 * Builds the Retrofit client for the WSZouny interface, using the ws.backend.url system property
 * as its base URL and Gson with a fixed date format. Each read of apiService builds a fresh client
 * and proxy.
 */
package dorvelio

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ConfigWSZouny  {
    private val ROOT_URL: String get() = System.getProperty("ws.backend.url", "https://api.example/")

    private val retroClient: Retrofit
        get() {
            // HH is the 24-hour clock, so 14:00 and 02:00 keep apart.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
            return Retrofit.Builder().baseUrl(ROOT_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
        }

    // Interfaces consultas Ws
    val apiService: WSZouny
        get() = retroClient.create<WSZouny>(WSZouny::class.java)
}
