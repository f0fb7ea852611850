/*
 * Creates a trip request in Firestore and then keeps asking a remote web service for the nearest
 * driver, one round after another, while BuscarConductor.esBusqueda is true. registrarViaje
 * handles a new trip and valoresServicio handles a trip whose id is already known. Each of them
 * stores the trip id and start point in fields, posts an EventBus message with code 15, and calls
 * servicioBuscarConductor. Every answer from the service starts a CountDownTimer, and when the
 * timer finishes it calls the service again with the driver id from the last answer as
 * conductorBloqueadoID. The fields documento, coordenadaInicio and generoConductor must be set
 * before a timer fires, because later rounds read them instead of arguments.
 */
package renrivel

import android.content.Intent
import android.os.CountDownTimer
import android.util.Log

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.gson.Gson

import io.paperdb.Paper

import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

import modelo.EventBusMessage
import modelo.RespuestaBuscarViaje

import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import dorvelio.ConfigWSZouny

class FuncionesBusqueda{
    lateinit var intent : Intent
    lateinit var buscarConductor : BuscarConductor
    /**
     * Holds the pending wait. Callers cancel it before cuentaRegresiva replaces it, so this
     * instance keeps only one live timer.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Firestore id of the current trip. It stays empty until the add succeeds or valoresServicio
     * sets it, and cancelarViajeStatus writes nothing while it is empty.
     */
    var documento:String=""
    /**
     * Seconds each round waits before searching again. The default of 20 gives a 20000 ms timer.
     */
    var segundosEsperaViaje=20
    var coordenadaInicio:GeoPoint?=null
    lateinit var generoConductor : String

    /**
     * Saves the arguments into fields for later rounds, builds the trip map from the coordinates
     * and the intent extras, and starts the search only after Firestore returns the new document
     * id. A missing extra becomes null, or the given default such as 0.0 for monto.
     */
    fun registrarViaje(origenPasajero: LatLng,

                       destinoPasajero: LatLng,
                       intent: Intent,
                       buscarConductor: BuscarConductor,
                       segundosEsperaViaje:Int,
                       generoConductor : String){

        val c = Calendar.getInstance()
        this.segundosEsperaViaje=segundosEsperaViaje
        this.intent=intent
        this.buscarConductor=buscarConductor
        this.generoConductor = generoConductor
        val viaje: MutableMap<String, Any?> = HashMap()
        // The !! throws if no user is signed in, so the trip is never written without a passenger
        // id.
        viaje["pasajeroID"] = FirebaseAuth.getInstance().currentUser!!.uid
        viaje["coordenadasDestinoPasajero"] = GeoPoint(destinoPasajero.latitude, destinoPasajero.longitude)
        viaje["destinoPasajero"] = intent.getStringExtra("destinoPasajero")
        viaje["ubicacionPasajero"] = intent.getStringExtra("ubicacionPasajero")
        viaje["destinoCalle"] = intent.getStringExtra("destinoCalle")
        viaje["ubicacionCalle"] = intent.getStringExtra("ubicacionCalle")

        // Firestore fills in this placeholder with its own clock when the write lands, not the
        // device time.
        viaje["fecha_registro"] = FieldValue.serverTimestamp()
        viaje["costoAproximado"] = intent.getDoubleExtra("monto",0.0)
        viaje["km_estimado"] = intent.getDoubleExtra("km_estimado",0.0)
        viaje["tiempoEstimado"] = intent.getIntExtra("tiempoEstimado",0)
        viaje["status"] = "Solicitud"
        // The week number comes from the device Calendar in the default locale, so
        // first-day-of-week rules decide where weeks start.
        viaje["semana"] = c.get(Calendar.WEEK_OF_YEAR)

          viaje["coordenadasOrigenPasajero"] = GeoPoint(origenPasajero.latitude, origenPasajero.longitude)



        //Informacion basica del cliente
        val infoPasajero: MutableMap<String, Any> = HashMap()
        // The name parts come from Paper local storage. A key that was never written reads as null
        // and is stored as such.
        infoPasajero["nombre"] = Paper.book().read<String>("nombre")
        infoPasajero["apellidoPaterno"] = Paper.book().read<String>("apellidoPaterno")
        infoPasajero["apellidoMaterno"] = Paper.book().read<String>("apellidoMaterno")
        viaje["infoPasajero"] = infoPasajero


        val db = FirebaseFirestore.getInstance()

        // add generates the document id asynchronously, so registrarViaje returns before any
        // search begins.
        db.collection(CommonClass().VIAJES).add(viaje)
            .addOnSuccessListener { documentReference ->
                Log.e("OK", "DocumentSnapshot added with ID: " + documentReference.id)
                val message= EventBusMessage()
                message.codigoApp=15
                message.idViaje=documentReference.id
                EventBus.getDefault().post(message)

                // These are stored before the first call because timer rounds read documento and
                // coordenadaInicio rather than these locals.
                documento = documentReference.id
                coordenadaInicio=GeoPoint(origenPasajero.latitude, origenPasajero.longitude)

                servicioBuscarConductor(documentReference.id, FirebaseAuth.getInstance().currentUser!!.uid, GeoPoint(origenPasajero.latitude, origenPasajero.longitude),null)

            }
            .addOnFailureListener { e -> Log.e("ERRPR", "Error adding document", e) }


    }//fin metodo registrar viaje


    /**
     * Encodes the position as a JSON object with _latitude and _longitude keys. For example, 19.4,
     * -99.1 is sent with those two values, alongside the trip id, passenger id, excluded driver
     * and requested gender. It reads generoConductor, so that field must already be assigned.
     */
    fun servicioBuscarConductor(idViaje: String, pasajeroID: String, geoPoint: GeoPoint, conductorBloqueadoID:String?){
        Log.e("vamos_serviccio","123123123123")
        val coordenadasPasajero = HashMap<String, Any>()
        coordenadasPasajero["_latitude"] = geoPoint.latitude
        coordenadasPasajero["_longitude"] = geoPoint.longitude
        val wsZouny = ConfigWSZouny.apiService
        val json= Gson().toJson(coordenadasPasajero).toString()
        Log.e("Vamos_A_enviar"," ${conductorBloqueadoID} ...    ...   ${pasajeroID} ...   ${json} .... $idViaje   ${generoConductor}")


        val call: Call<RespuestaBuscarViaje> = wsZouny.wsBuscarConductorMasCercano(json, idViaje, pasajeroID,conductorBloqueadoID,generoConductor)
        call.enqueue(object : Callback<RespuestaBuscarViaje> {
            override fun onResponse(call: Call<RespuestaBuscarViaje>, response: Response<RespuestaBuscarViaje>) {
                val resBuscarViaje = response.body()
                // A null body (for example a non-2xx response) starts no new timer, so the search
                // loop stops there; onFailure starts the next round.
                if(resBuscarViaje!=null){

                    Log.e("Status_Buscar",resBuscarViaje.status.toString())
                    Log.e("Status_Buscar",resBuscarViaje.error.toString())
                    // If the answer carries no driver, idConductor stays null and the next round
                    // sends no excluded driver.
                    var idConductor:String?=null
                    if (resBuscarViaje.data!=null){
                        if (resBuscarViaje.data!!.id!=null){
                            idConductor=resBuscarViaje.data!!.id
                            Log.e("Status_Buscar_gen",idConductor.toString())

                        }
                    }

                    // The flag is checked only when a response arrives. Clearing it lets the
                    // current timer be cancelled here, and no further round is scheduled.
                    if (BuscarConductor.esBusqueda){
                        Log.e("wachy","lalalalalalalalalalalala")
                        countDownTimer?.cancel()
                        // The driver id just returned becomes conductorBloqueadoID for the call
                        // made when this wait ends.
                        cuentaRegresiva(idConductor)
                    }else{
                        Log.e("Status_Buscar_STP","STOP")
                        countDownTimer?.cancel()
                    }//fin if


                }//fin if
                Log.e("Status_Buscar","WAWAWAWA $response")

            }

            override fun onFailure(call: Call<RespuestaBuscarViaje>, t: Throwable) {
                Log.e("Status_BuscarER", "" + t.message)
                // After a transport failure, the previous exclusion is kept and retried after
                // another full wait.
                if (BuscarConductor.esBusqueda){
                    countDownTimer?.cancel()
                    cuentaRegresiva(conductorBloqueadoID)
                }
            }

        })
    }//fin funcion servicio

    /**
     * Stops the timer, then sends two separate updates to the trip document. Only the status
     * update logs its success.
     */
    fun cancelarViajeStatus(){
        countDownTimer?.cancel()
        if (documento!=null && documento!=""){
            val referenciaViaje=FirebaseFirestore.getInstance()
                .collection(CommonClass().VIAJES).document(documento)
            referenciaViaje.update("escuchandoCancelado",true)
            referenciaViaje.update("status","Cancelado_al_solicitar")
                .addOnSuccessListener {

                    Log.e("status","status Actualizado Cancelado_al_solicitar")
                }

        }
    }


    /**
     * Cancels only the local timer. Unlike cancelarViajeStatus, it leaves the Firestore document
     * untouched.
     */
    fun timmerCancel(){
        if(countDownTimer==null){
            Log.e("locancele","Todo mal")
        }else{
            countDownTimer?.cancel()
            Log.e("locancele","todobn")
        }

    }//fin funcion timmer

//envio de datos al servicio ------------------------------------------------------------------------------------
fun valoresServicio(idViaje: String, uid:String, geo: GeoPoint,generoConductor : String){

    //enviar el ID del viaje creado en el mapa de conductores
    val message= EventBusMessage()
    // Same first step as the success path of registrarViaje, but for a trip whose id the caller
    // already has.
    message.codigoApp=15
    message.idViaje=idViaje
    EventBus.getDefault().post(message)


    // The fields are assigned before the call because servicioBuscarConductor reads
    // generoConductor, and timer rounds read documento and coordenadaInicio.
    this.generoConductor =generoConductor
    documento=idViaje
    coordenadaInicio=geo
    servicioBuscarConductor(idViaje, uid,geo,null)
}//fin funcion obtener valores


    /**
     * Counts down segundosEsperaViaje × 1000 ms with 50 ms ticks that only log, which is about 400
     * ticks for 20 s. onFinish reads documento, the current user and coordenadaInicio when it
     * fires, and the !! operators throw if the user or the start point is missing.
     */
    private fun cuentaRegresiva(conductorBloqueadoID : String?){
     countDownTimer = object : CountDownTimer((segundosEsperaViaje * 1000).toLong(), 50) {
            override fun onTick(millisUntilFinished: Long) {
                val segundos = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt()
                Log.e("esperandoqueacepte", "$segundos")

            }//fin fucnion on tick

            override fun onFinish() {
                servicioBuscarConductor(documento,
                    FirebaseAuth.getInstance().currentUser!!.uid
                    ,coordenadaInicio!!, conductorBloqueadoID)

            }
        }
        // Starting after the assignment means later cancel calls reach this same timer.
        countDownTimer!!.start()

    }

}//fin clase
