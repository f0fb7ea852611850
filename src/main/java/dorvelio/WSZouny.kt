/*
 * Declares the Retrofit calls made against the WSZouny backend: find the nearest driver for a
 * trip, compute a fare from a query map, and register a ticket.
 */
package dorvelio

import modelo.RespuestaBuscarViaje
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import dorvelio.modelo_servicios.NewTicket
import dorvelio.modelo_servicios.Tarifa

interface WSZouny {

    /**
     * Sent as a form body; a null conductorBloqueadoID leaves that field out of the request.
     */
    @FormUrlEncoded
    @POST("wsBuscarConductorMasCercano")
    fun wsBuscarConductorMasCercano(@Field("coordenadasOrigenPasajero") coordenadasOrigenPasajero: String,
                                    @Field("idViaje") idViaje: String,
                                    @Field("pasajeroID") pasajeroID: String,
                                    @Field("conductorBloqueadoID") conductorBloqueadoID: String?,
                                    @Field("genero") genero: String):
            Call<RespuestaBuscarViaje>

    /**
     * Each map entry becomes a query parameter; the annotation keeps the value type as Any so
     * Retrofit accepts the map.
     */
    @GET("wsCalcularTarifa")
    fun wsCalcularTarifa(@QueryMap options: Map<String, @JvmSuppressWildcards Any>):Call<Tarifa>

    @FormUrlEncoded
    @POST("wsTicket")
    fun registrarTicket(
        @Field("id") id: String?,
        @Field("email") email: String?,
        @Field("texto") texto: String?,
        @Field("perfil") perfil: String?,
        @Field("asunto") asunto: String?
    ): Call<NewTicket>
}
