package remoto

import beldalia.modelo.RespuestaBeldaliaTransaccion
import beldalia.modelo.RespuestaBnwire
import modelo.DataMessage
import modelo.ResponsePush
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Retrofit service; relative paths resolve against whatever base URL the Retrofit instance that
 * creates it was built with.
 */
interface WS {



//Enviar registro Tarjeta
    @FormUrlEncoded
    @POST("?action=card&exists=1")
    fun crearTarjetaBW(@FieldMap jsonParams: Map<String, @JvmSuppressWildcards Any>): Call<RespuestaBnwire>

//Enviar Pago Tarjeta
    @FormUrlEncoded
    @POST("?action=card")
    fun realizarPagoBW(@FieldMap jsonParams: Map<String, Any>): Call<RespuestaBeldaliaTransaccion>

    /**
     * Headers are fixed at compile time, so every call sends this same key; changing it means
     * rebuilding.
     */
    @Headers("Content-Type:application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY")
    @POST("fcm/send")
    fun enviarNotificacion(@Body dataMessage: DataMessage):Call<ResponsePush>

    //PARA DESCARGAR ARCHIVOS
    @GET
    fun getPath(@Url path:String):Call<String>
}
