/*
 * Sends a card to the gateway's "add" method through ConfiguracionBW.apiService and, when the
 * answer carries a card type and category, hands the card to FuncionesNuevaTarjeta to be stored.
 * The call is asynchronous: crearTarjetaBW returns at once and the Retrofit callback finishes the
 * work. The caller's AlertDialog stays open during the request. Each error path dismisses it and
 * then shows FuncionesRegistrarTarjeta's error dialog over nuevaTarjeta. The success path passes
 * the dialog on still open.
 */
package beldalia.registro_tarjeta

import android.app.AlertDialog
import android.util.Log

import beldalia.config.ConfiguracionBW
import beldalia.modelo.RespuestaBnwire

import modelo.Tarjeta

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import garveria.nueva_tarjeta.FuncionesNuevaTarjeta
import garveria.nueva_tarjeta.NuevaTarjeta

class RegistrarTarjeta {

    fun crearTarjetaBW(tarjeta: Tarjeta, dialog: AlertDialog, nuevaTarjeta: NuevaTarjeta, predeterminada: Boolean, nombre : String, email: String, direccion: String, cp: String) {

        val apiService = ConfiguracionBW.apiService
        // Keys are the gateway's request field names; Any values let the card fields go in as
        // Tarjeta holds them.
        val map = HashMap<String, Any>()

        map["method"] = "add"
        map["user"] = "YOUR_BELDALIA_USER"
        map["number"] = tarjeta.tarjeta
        map["exp_month"] = tarjeta.mes
        map["exp_year"] = tarjeta.anio
        map["cvv"] = tarjeta.ccv
        map["name"] = nombre
        map["address"] = direccion
        map["postal_code"] = cp
        map["email"] = email

        // card number and cvv are kept out of the log
        Log.e("ma_pa", map.filterKeys { it != "number" && it != "cvv" }.toString())

        // Retrofit on Android delivers these callbacks on the main thread, so the dialogs can be
        // dismissed and shown from them.
        apiService.crearTarjetaBW(map).enqueue(object: Callback<RespuestaBnwire> {
            override fun onResponse(call: Call<RespuestaBnwire>, response: Response<RespuestaBnwire>) {
                // A non-success HTTP status gives a null body: the dialog is dismissed and the
                // status shown.
                val respuestaBnwire = response.body()

                respuestaBnwire?.let {
                    Log.e("Response", "lalalalalalaallala")
                    Log.e("Response", "${it.id}")
                    // A non-null error from the gateway takes precedence over any card data in the
                    // body, and its text is placed in the middle of the error message.
                    it.error?.let{
                        dialog.dismiss()
                        FuncionesRegistrarTarjeta().errorTarjetaCliente(nuevaTarjeta, "ha ocurrido el siguiente error : \n\n$it\n\n", "Error al registrar tarjeta")

                    } ?: run {

                        val tipo = it.card?.type ?: ""
                        val categoria = it.card?.category ?: ""

                        // A missing type or category counts as empty and reaches the error below.
                        if (tipo != null && categoria != null) {
                            if (tipo.isNotEmpty() && categoria.isNotEmpty()) {
                                // The gateway token is set on the card before the Firebase step so
                                // it travels with the card being stored.
                                tarjeta.tokenBeldalia = it.token
                                val funFirebase = FuncionesNuevaTarjeta()
                                funFirebase.registrarTarjetaFirebase(tarjeta, dialog, nuevaTarjeta, predeterminada)
                            } else {
                                dialog.dismiss()
                                FuncionesRegistrarTarjeta().errorTarjetaCliente(nuevaTarjeta, "ha ocurrido el siguiente error : \n\nNo se encuentra el tipo de tarjeta o categoría.\n\n Verifica los datos de la tarjeta.", "Error al registrar tarjeta")
                            }
                        }
                    }
                } ?: run {
                    dialog.dismiss()
                    FuncionesRegistrarTarjeta().errorTarjetaCliente(nuevaTarjeta, "ha ocurrido el siguiente error : \n\nHTTP ${response.code()}\n\n", "Error al registrar tarjeta")
                }
            }

            // Runs when no HTTP response could be obtained or processed, such as a network
            // failure, and the throwable's text is shown to the user.
            override fun onFailure(call: Call<RespuestaBnwire>, t: Throwable) {
                Log.e("eRROR", "${t.message}")
                Log.e("eRROR", "${t.localizedMessage}")
                Log.e("eRROR", "${t.toString()}")

                // As in the error paths above, the dialog is dismissed before the error dialog is
                // shown.
                dialog.dismiss()
                FuncionesRegistrarTarjeta().errorTarjetaCliente(nuevaTarjeta, "ha ocurrido el siguiente error : \n\n${t.toString()}\n\n", "Error al registrar tarjeta")
            }
        })
    }
}
