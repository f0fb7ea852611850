/*
 * Builds the Retrofit client for the WS payment interface. Gson parses dates as year-month-day
 * hour:minute:second, and OkHttp gives connect, write and read a 50-second timeout each.
 */
package beldalia.config

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import remoto.WS
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ConfiguracionBW {
    /**
     * This is read on every access, so setting the ws.pagos.url system property changes the base
     * URL for clients built afterwards. Retrofit rejects a base URL whose path lacks a trailing
     * slash.
     */
    private val ROOT_URL: String get() = System.getProperty("ws.pagos.url", "https://cr.beldalia.com/")

    private val retroClient: Retrofit
        get() {
            val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create()

            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(50, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .build()

            return Retrofit.Builder()
                .baseUrl(ROOT_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
        }

    /**
     * This getter builds a new Gson, OkHttpClient and Retrofit on every read, because nothing is
     * cached.
     */
    val apiService: WS
        get() = retroClient.create(WS::class.java)

}
