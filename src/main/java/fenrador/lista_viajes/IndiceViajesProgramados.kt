/*
 * Watches one Firestore document holding the signed-in passenger's scheduled-trip index and turns
 * each of its map fields into a ViajeProgramado with a Spanish display date. The listener is tied
 * to the given activity, so Firestore detaches it when the activity stops, and its registration is
 * also kept in listenerRegistration. Each snapshot rebuilds the list from scratch, keeps only
 * future trips that are not cancelled and not flagged eraProgramado, sorts them and hands them to
 * the callback, so the callback may run many times.
 */
package fenrador.lista_viajes

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import modelo.ViajeProgramado
import mx.valrofen.common.CommonClass
import java.util.Calendar

class IndiceViajesProgramados {

    /**
     * Spanish month names indexed by Calendar.MONTH, which counts from 0 for January.
     */
    private var arrMeses = arrayOf(
        "Enero",
        "Febrero",
        "Marzo",
        "Abril",
        "Mayo",
        "Junio",
        "Julio",
        "Agosto",
        "Septiembre",
        "Octubre",
        "Noviembre",
        "Diciembre",
    )

    var listenerRegistration: ListenerRegistration? = null

    fun obtenerListadoIndice(
        activity: ListaViajesProgramados,
        fecha: String,
        callback: ObtenerViajesProgramados,
    ) {

        Log.e("fechafechafechafecha", fecha)

        var arrViajes = ArrayList<ViajeProgramado>()

        val pasajeros =
            FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS)
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Reads the fixed document "2021" under the current user's ViajesProgramados_Indices
        // subcollection, so a user must be signed in before this is called.
        listenerRegistration =
            pasajeros.document(user!!.uid).collection("ViajesProgramados_Indices")
                .document("2021").addSnapshotListener(activity) { snap, e ->
                    if (e != null) {
                        Log.e("Error", "Listen failed!", e)
                        return@addSnapshotListener
                    }
                    // A snapshot of a document that does not exist has null data, and in that case
                    // nothing is passed to the callback.
                    if (snap != null) {
                        val arrIndicesM: Map<String, Any>? = snap.data
                        if (arrIndicesM != null) {
                            arrViajes = ArrayList()
                            // Each top-level field of the document is one trip stored as a nested
                            // map, and the field key itself is only logged.
                            for ((key, value) in arrIndicesM) {

                                // A failed cast or a missing required field (destinoCalle, status,
                                // id_viaje, fechaProgramada) skips only that entry and leaves the
                                // rest of the list intact.
                                try {
                                    val viajeProgramado = ViajeProgramado()
                                    val map = value as HashMap<*, *>

                                    Log.e("entry", key)

                                    // The value is parsed through its string form, so both whole
                                    // and decimal Firestore numbers become a Double.
                                    if (map["costoAproximado"] != null) {
                                        viajeProgramado.costoAproximado =
                                            map["costoAproximado"].toString().toDouble()
                                    }
                                    viajeProgramado.ubicacionPasajero =
                                        map["ubicacionPasajero"] as String?
                                    viajeProgramado.ubicacionCalle =
                                        map["ubicacionCalle"] as String?
                                    viajeProgramado.destinoCalle = map["destinoCalle"] as String
                                    viajeProgramado.status = map["status"] as String
                                    viajeProgramado.id_viaje = map["id_viaje"] as String

                                    if (map["eraProgramado"] != null) {
                                        viajeProgramado.eraProgramado =
                                            map["eraProgramado"] as Boolean
                                    }
                                    if (map["generoConductor"] != null) {
                                        viajeProgramado.generoConductor =
                                            map["generoConductor"] as String
                                    }

                                    viajeProgramado.fechaProgramada = (map["fechaProgramada"] as Timestamp).toDate()

                                    val calendar = Calendar.getInstance()
                                    calendar.time = viajeProgramado.fechaProgramada

                                    // Calendar.HOUR is the 12-hour field, so AM_PM supplies the
                                    // suffix.
                                    val amOrPM = calendar[Calendar.AM_PM]

                                    var amPm = "PM"

                                    if (amOrPM == Calendar.AM) {
                                        amPm = "AM"
                                    }

                                    // Minutes are zero-padded to two digits, so 7 becomes 07.
                                    var min = calendar[Calendar.MINUTE].toString()

                                    if (min.length == 1) {
                                        min = "0$min"
                                    }

                                    // Example: 5 March 2024 at 14:07 gives "5 de Marzo de 2024 a
                                    // las 2:07 PM "; noon and midnight show as 12.
                                    viajeProgramado.fechaProgramadaFormato =
                                        calendar[Calendar.DATE].toString() + " de " + arrMeses[calendar[Calendar.MONTH]] +
                                                " de " + calendar[Calendar.YEAR] + " a las " + (if (calendar[Calendar.HOUR] == 0) 12 else calendar[Calendar.HOUR]) + ":" + min + " " + amPm + " "


                                    if(map["coordenadasOrigenPasajero"] != null){
                                        viajeProgramado.coordenadasOrigenPasajero =
                                            map["coordenadasOrigenPasajero"] as GeoPoint
                                    }
                                    if(map["coordenadasDestinoPasajero"] != null){
                                        viajeProgramado.coordenadasDestinoPasajero =
                                            map["coordenadasDestinoPasajero"] as GeoPoint
                                    }



                                        // Only trips that are not cancelled, not marked
                                        // eraProgramado, and scheduled after the current moment
                                        // are kept. The time is checked again on every snapshot,
                                        // so a trip whose time has passed drops out the next time
                                        // one arrives.
                                        if (viajeProgramado.status != "Cancelado" && !viajeProgramado.eraProgramado) {
                                            if (Timestamp.now().toDate()
                                                    .before(viajeProgramado.fechaProgramada)
                                            ) {
                                                arrViajes.add(viajeProgramado)
                                            }
                                    }

                                } catch (res: Exception) {
                                    Log.e("Error", "ñeñe $res")
                                }
                            }
                            // Latest scheduled date first
                            arrViajes.sortByDescending { it.fechaProgramada }
                            Log.e("waaa", "waaaaaaaaaaaaaa")
                            // Runs after every snapshot that has data, with a fresh list that may
                            // be empty.
                            callback.viajesProgramados(arrViajes)
                        }
                    }
                }


    }

    /**
     * Receives the filtered and sorted trip list produced by each snapshot.
     */
    interface ObtenerViajesProgramados {
        fun viajesProgramados(arrViajesProgramado: ArrayList<ViajeProgramado>)
    }


}
