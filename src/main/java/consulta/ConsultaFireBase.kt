/*
 * Fetches a rider, a driver or a trip from Firestore, reading from the collection whose name
 * CommonClass supplies and mapping the snapshot onto Rider, Driver or Viaje. The three methods
 * share no state, and each call fetches the Firestore instance again. Each call returns at once,
 * and the result arrives later through the matching typed callback rather than as a return value.
 * Callers therefore receive null in two cases: when the document is missing and when the read
 * fails.
 */
package consulta

import com.google.firebase.firestore.FirebaseFirestore
import modelo.Driver
import modelo.Rider
import modelo.Viaje
import mx.valrofen.common.CommonClass
import utilerias.MyCallback
import utilerias.MyCallbackConductor
import utilerias.MyCallbackViaje

/**
 * Each lookup reads one document by id and reports the result through a callback; a failed read
 * reports null.
 */
class ConsultaFireBase {
    fun obtenerRider(myCallback: MyCallback, pasajeroId: String) {
        val db = FirebaseFirestore.getInstance()
        // A new CommonClass is built here only to read the collection name.
        db.collection(CommonClass().PASAJEROS).document(pasajeroId)
                .get()
                .addOnSuccessListener { documentSnapshot ->
                    val rider = documentSnapshot.toObject(Rider::class.java)
                    // toObject yields null when no document exists under pasajeroId, so the caller
                    // cannot tell a missing rider from a failed read.
                    if (rider != null) {
                        myCallback.onCallback(rider)
                    } else {
                        myCallback.onCallback(null)
                    }
                }
                .addOnFailureListener { myCallback.onCallback(null) }
    }

    fun obtenerConductor(myCallback: MyCallbackConductor, conductorId: String) {
        val db = FirebaseFirestore.getInstance()
        db.collection(CommonClass().CONDUCTORES).document(conductorId)
                .get()
                .addOnSuccessListener { documentSnapshot ->
                    val driver = documentSnapshot.toObject(Driver::class.java)
                    // Same missing-document rule as obtenerRider: an absent conductorId also
                    // reports null.
                    if (driver != null) {
                        myCallback.onCallback(driver)
                    } else {
                        myCallback.onCallback(null)
                    }
                }
                .addOnFailureListener { myCallback.onCallback(null) }
    }

    fun obtenerViaje(myCallback: MyCallbackViaje, idViaje: String) {
        val db = FirebaseFirestore.getInstance()
        db.collection(CommonClass().VIAJES).document(idViaje)
                .get()
                .addOnSuccessListener { documentSnapshot ->
                    val viaje = documentSnapshot.toObject(Viaje::class.java)
                    // An absent idViaje reports null here, just as a failed read does.
                    if (viaje != null) {
                        myCallback.onCallback(viaje)
                    } else {
                        myCallback.onCallback(null)
                    }
                }
                .addOnFailureListener { myCallback.onCallback(null) }
    }


}
