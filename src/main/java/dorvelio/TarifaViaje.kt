/*
 * Requests a trip fare from the backend and shows it. obtenerTarifa sends minutes and kilometres
 * as query parameters through ConfigWSZouny. The asynchronous callback then stores the total in
 * monto and writes it to the given TextView.
 */
package dorvelio

import android.util.Log
import android.widget.TextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import dorvelio.modelo_servicios.Tarifa

class TarifaViaje {

    var tiempoEstimado: Int =0
    var km_estimado: Double = 0.0
    var monto:Double = 0.0

    fun obtenerTarifa (tiempoEstimado: Int, kmEstimado: Double, total: TextView){
        Log.e("tarifa", "ccc")
        // For 12 minutes and 5.4 km the request carries minRecorridos=12 and kmRecorridos=5.4;
        // only the kilometres are kept in a field.
        val map: MutableMap<String,Any> = HashMap()
        map["minRecorridos"] = tiempoEstimado
        map["kmRecorridos"] = kmEstimado
        this.km_estimado = kmEstimado
        val call = ConfigWSZouny.apiService.wsCalcularTarifa(map)
        call.enqueue(object : Callback<Tarifa>{
            override fun onFailure(call: Call<Tarifa>, t: Throwable) {
                Log.e("onFailure downloadJsons","" + t.toString())
            }
            override fun onResponse(call: Call<Tarifa>, response: Response<Tarifa>) {
                try{
                    // An error status gives a null body, so monto and the TextView keep their old
                    // values.
                    val tar = response.body()
                    if (tar != null){
                        monto = tar.montoTotalViaje
                        Log.e("OKOKOKOK", "Proyectos     "+ tar.montoTotalViaje)
                        total.text = "$ " + tar.montoTotalViaje

                    }
                }catch (e: Exception){
                    Log.e("onResponse", "Error Proyectos $e")
                    e.printStackTrace()
                }
            }
        })
    }
}
