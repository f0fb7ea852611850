/*
 * Charges a stored card token for a trip and records the outcome on the trip's Firestore document.
 * The request is sent asynchronously with enqueue. A reply carrying id_transaction stores it as
 * transaccion_id. Any other reply or a call failure shows the error dialog and marks the trip
 * Cancelado_pago through FuncionesRelizarPago. A null token only shows a toast.
 */
package beldalia.realizar_pago

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import beldalia.config.ConfiguracionBW
import com.google.firebase.firestore.FirebaseFirestore
import beldalia.modelo.RespuestaBeldaliaTransaccion
import mx.valrofen.common.CommonClass
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RealizarPago {


    /**
     * Without an activity, failures still update Firestore but show no dialog.
     */
    fun realizarPagoBW(monto: Double, tokenBeldalia: String?, idViaje: String, activity: FragmentActivity?) {
        // The card token is sensitive, so only its presence is logged
        Log.e("Response", "lalalalalalaallala" + (if (tokenBeldalia != null) "****" else null))
        Log.e("Response", "lalalalalalaallala" + idViaje + " Por " + monto)
        Log.e("Response", "lalalalalalaallala" + monto)

        if (tokenBeldalia != null) {
            val apiService = ConfiguracionBW.apiService
            // The reference joins the trip id and the amount; for example, trip abc with monto
            // 100.0 gives "abc Por 100.0".
            val jsonBody = HashMap<String, Any>()
            jsonBody["method"] = "payment"
            jsonBody["user"] = "YOUR_BELDALIA_USER"
            jsonBody["reference"] = idViaje + " Por " + monto
            jsonBody["token"] = tokenBeldalia
            jsonBody["amount"] = monto

            Log.e("ashhh", "" + jsonBody.filterKeys { it != "token" }.toString())

            apiService.realizarPagoBW(jsonBody)
                    .enqueue(object : Callback<RespuestaBeldaliaTransaccion> {
                        // On Android, Retrofit runs this callback on the main thread, so the
                        // dialog can be shown directly.
                        override fun onResponse(call: Call<RespuestaBeldaliaTransaccion>?, response: Response<RespuestaBeldaliaTransaccion>) {
                            val res = response.body()
                            if (res != null) {
                                // A non-null id_transaction is the only success test. Any missing
                                // part of error prints as "null" in the message.
                                if (res.id_transaction != null) {
                                    Log.e("Response", "Pago procesado , solicitar Acme")

                                    val db = FirebaseFirestore.getInstance()
                                    // No failure listener is attached, so a failed write of the id
                                    // is not reported.
                                    db.collection(CommonClass().VIAJES).document(idViaje).update("transaccion_id", res.id_transaction).addOnSuccessListener { Log.e("transaccion_id", "okokok") }

                                } else {
                                    FuncionesRelizarPago().errorTarjetaCliente(activity, "Ha ocurrido el siguiente error : \n\n C\u00f3digo: " + res.error?.code + "  \n\n Mensaje: " + res.error?.message.toString() + " \n\n Detalle: " + res.error?.detail.toString() + " " + "\n\nInténtelo más tarde.", "Error al realizar pago")
                                    FuncionesRelizarPago().guardarStatusErrorPago(idViaje)

                                }

                            } else {
                                // An empty body, as on non-2xx replies, shows a blank error and,
                                // like the other failures, marks the trip cancelled.
                                FuncionesRelizarPago().errorTarjetaCliente(activity, "Ha ocurrido el siguiente error : \n\n C\u00f3digo:  \n\n Mensaje:  \n\n Detalle:  \n\nInténtelo más tarde.", "Error al realizar pago")
                                FuncionesRelizarPago().guardarStatusErrorPago(idViaje)
                            }
                        }

                        // This is reached on network errors, on timeouts (50 seconds, set in
                        // ConfiguracionBW) and on bodies Gson cannot parse. The throwable's
                        // message is shown in the dialog.
                        override fun onFailure(call: Call<RespuestaBeldaliaTransaccion>?, t: Throwable) {
                            Log.e("eRROR", "" + t.message)
                            Log.e("eRROR", "" + t.localizedMessage)
                            Log.e("eRROR", "" + t.toString())

                            FuncionesRelizarPago().errorTarjetaCliente(activity, "Ha ocurrido el siguiente error : \n\n" + t.message + "\n\nInténtelo más tarde.", "Error al realizar pago")
                            FuncionesRelizarPago().guardarStatusErrorPago(idViaje)

                        }
                    })
        } else {
            // With no token, no request is sent and the trip's status stays as it was.
            Toast.makeText(activity, "Token nulk", Toast.LENGTH_SHORT).show()
        }

    }
}
