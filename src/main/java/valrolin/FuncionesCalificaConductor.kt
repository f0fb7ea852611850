/*
 * Adds one new rating to a driver's stored totals in Firestore. The driver document is read first,
 * and only from that read's success callback are the rating sum and rated-trip count written back.
 */
package valrolin

import android.util.Log

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore

import modelo.Driver

import mx.valrofen.common.CommonClass

class FuncionesCalificaConductor{
    /**
     * The driver's stored rating and rated-trip count are read, then increased by this rating.
     */
    fun obtenerViajesCompletados(conductor:String, rating:Float){
        val conductores:CollectionReference = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES)

        conductores.document(conductor).get()
            .addOnSuccessListener {document ->

                var driver = document.toObject(Driver::class.java)
                // A missing document or one that does not map to Driver leaves the totals
                // untouched, and a failed read is ignored.
                driver?.let { incrementarRatingyCalificados(it.rating, it.viajes_calificados, conductor, rating) }
            }
    }

    /**
     * The rating is stored as a running sum, not an average. For example, 23.0 over 5 trips plus a
     * rating of 4.0 becomes 27.0 over 6 trips. The two fields are written by separate updates.
     */
    fun incrementarRatingyCalificados(ratingActual:Double, calificados:Int, conductor:String, rating:Float){

        //incrementaReviews
        val driverReference = FirebaseFirestore.getInstance().collection(CommonClass().CONDUCTORES).document(conductor)
        driverReference.update("rating", ratingActual + rating)
        driverReference.update("viajes_calificados", calificados+1)
            .addOnSuccessListener {
                Log.e("incrementa","okokok")
            }
    }
}
