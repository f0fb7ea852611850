/*
 * Follows one driver's position with a GeoFirestore radius query over the CONDUCTORESACTIVOS
 * collection, centred on CommonClass.lastlocationRider. rastrearZouny builds the query and
 * attaches a listener. When a document whose ID matches idConductor enters or moves inside the
 * area, its point is posted as a sticky EventBus message. removeListener detaches the listeners
 * and checks first that a query was ever created.
 */
package dalbevia

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint

import io.paperdb.Paper

import modelo.EventBusMessage

import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus
import org.imperiumlabs.geofirestore.GeoFirestore
import org.imperiumlabs.geofirestore.GeoQuery
import org.imperiumlabs.geofirestore.GeoQueryEventListener

class Rastrear(var idConductor: String?) {

    /**
     * Assigned only when rastrearZouny passes all three checks, so any other use must test
     * isInitialized first.
     */
    lateinit var rastrearAuto: GeoQuery

    fun rastrearZouny() {
        Log.e("rastri", "rastreando..")
        Log.e("rastri", "rastreando.. $idConductor")
        var rango = Paper.book().read<Double>("rangoBusqueda")
        var rangoKm = 15.0

        if (rango != null) {
            // The stored value is treated as metres, so 5000.0 becomes 5.0; with nothing stored,
            // the value stays at 15.0.
            rangoKm = rango / 1000
        }
        Log.e("rango", rangoKm.toString())
        // Each failed check (null ID, empty ID, no rider location) only logs and returns, leaving
        // rastrearAuto unassigned.
        if (idConductor != null) {
            if (idConductor!!.isNotEmpty()) {
                if (CommonClass.lastlocationRider != null) {


                    val firestore = FirebaseFirestore.getInstance()
                    val colletionRef = firestore.collection(CommonClass().CONDUCTORESACTIVOS)
                    val geoFirestore = GeoFirestore(colletionRef)

                    val center = GeoPoint(
                        CommonClass.lastlocationRider.latitude,
                        CommonClass.lastlocationRider.longitude
                    )
                    // Documents within 15.0 of the rider's last point trigger the listener
                    // callbacks below.
                    rastrearAuto = geoFirestore.queryAtLocation(center, 15.0)


                    rastrearAuto.removeAllListeners()
                    rastrearAuto.addGeoQueryEventListener(object : GeoQueryEventListener {
                        override fun onKeyEntered(documentID: String, location: GeoPoint) {
                            val s = String.format("Document %s entered the search area at [%f,%f]", documentID, location.latitude, location.longitude)
                            Log.e("onKeyEntered", "" + s)

                            // The match ignores case, and other documents are only logged. The
                            // sticky post keeps the latest position, so a subscriber that
                            // registers later still receives it.
                            if (idConductor.equals(documentID, true)) {
                                val eventBusMessage = EventBusMessage()
                                eventBusMessage.codigoApp = 8
                                eventBusMessage.nuevaCoordenadaDriver = location
                                EventBus.getDefault().postSticky(eventBusMessage)
                            }
                        }

                        // Leaving the area only logs, so subscribers keep the last posted
                        // position.
                        override fun onKeyExited(documentID: String) {


                            val s = String.format("Document %s is no longer in the search area", documentID)
                            Log.e("onKeyExited", "" + s)
                        }

                        override fun onKeyMoved(documentID: String, location: GeoPoint) {
                            val s = String.format("Document %s moved within the search area to [%f,%f]", documentID, location.latitude, location.longitude)
                            Log.e("onKeyMoved", "" + s)

                            // Same handling as onKeyEntered: each move of the followed driver
                            // posts a fresh sticky message that replaces the previous one.
                            if (idConductor.equals(documentID, true)) {
                                val eventBusMessage = EventBusMessage()
                                eventBusMessage.codigoApp = 8
                                eventBusMessage.nuevaCoordenadaDriver = location
                                EventBus.getDefault().postSticky(eventBusMessage)
                            }
                        }

                        override fun onGeoQueryReady() {
                            Log.e("onGeoQueryReady", "All initial data has been loaded and events have been fired!")
                        }

                        // Errors are only logged, and nothing is posted to subscribers.
                        override fun onGeoQueryError(exception: Exception) {
                            Log.e("onGeoQueryError", "There was an error with this query: " + exception.localizedMessage)
                        }
                    })


                } else {
                    Log.e("coordenada_pasajero", "null pasajero coordenada")
                }


            } else {
                Log.e("idConductor", "el idConductor es vacio")
            }
        } else {
            Log.e("idConductor", "el idConductor es null")
        }
    }

    fun removeListener() {
        // This guard lets removeListener be called before any query exists, avoiding the exception
        // thrown when an unset lateinit property is read.
        if (::rastrearAuto.isInitialized) {
            rastrearAuto.removeAllListeners()
        }
    }


}
