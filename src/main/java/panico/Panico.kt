/*
 * Shows a full-width dialog with a swipe button and, once the swipe is confirmed, writes one
 * Firestore document to the CommonClass().ALERTAS collection. mostrarDialogPanico builds the
 * dialog and passes the trip id, trip and location to registrarEmergencia. registrarEmergencia
 * assembles the field map and reports the write result with a Toast. Nothing is sent unless both
 * the activity and the trip document id are non-null.
 */
package panico

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.view.WindowManager.LayoutParams
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.shitij.goyal.slidebutton.SwipeButton
import io.paperdb.Paper
import modelo.Viaje
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

class Panico {

    /**
     * Dialog Panico
     */
    fun mostrarDialogPanico(activity: FragmentActivity?, documentoViaje: String?, viaje: Viaje?, ubicacionViajeEnCurso: LatLng?) {
        Log.e("achis", "456")
        if (activity != null) {
            Log.e("achis", "789")
            val dialogPanico = Dialog(activity, android.R.style.Theme_Dialog)
            dialogPanico.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogPanico.setContentView(R.layout.layout_dialog_panico)

            val btnCancelar = dialogPanico.findViewById<SwipeButton>(R.id.btnCancelar)

            // Only a confirmed swipe acts; the cancel and press callbacks are empty, so an aborted
            // swipe leaves the dialog open.
            btnCancelar.addOnSwipeCallback(object : SwipeButton.Swipe{
                override fun onSwipeConfirm() {
                    dialogPanico.dismiss()
                    // The dialog is dismissed first in every case; with a null trip id no document
                    // is written.
                    if(documentoViaje!=null){
                        registrarEmergencia(documentoViaje, activity, viaje, ubicacionViajeEnCurso)
                    }
                }
                override fun onSwipeCancel() {
                }
                override fun onButtonPress() {
                }
            })

            dialogPanico.getWindow()?.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialogPanico.getWindow()?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            dialogPanico.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogPanico.show()
        }
    }

    private fun registrarEmergencia(idViaje: String, activity: FragmentActivity, viaje: Viaje?, ubicacionViajeEnCurso: LatLng?) {
        val data = HashMap<String, Any>()
        val auth = FirebaseAuth.getInstance()
        // A signed-in Firebase user is required; with none, the !! operator throws before anything
        // is written.
        val idPasajero = auth.currentUser!!.uid
        data["idPasajero"] = idPasajero
        data["idConductor"] = Paper.book().read<String>("idConductor")
        // The Firestore server fills in this timestamp at write time, rather than the device
        // clock.
        data["fecha_registro"] = com.google.firebase.firestore.FieldValue.serverTimestamp()
        data["perfil"] = "Pasajeros"
        data["idViaje"] = idViaje

        // The trip status picks the coordinates. For "Aceptado" they come from
        // CommonClass.lastlocationRider; otherwise the passed-in location is used if it is
        // present. A null trip, or a null location on any other status, leaves out the coordenadas
        // field.
        if(viaje!=null) {
            if(viaje.status == "Aceptado") {
                data["coordenadas"] = com.google.firebase.firestore.GeoPoint(CommonClass.lastlocationRider.latitude, CommonClass.lastlocationRider.longitude) //registra mi posicion
            }else{
                if(ubicacionViajeEnCurso!= null){
                    data["coordenadas"] = com.google.firebase.firestore.GeoPoint(ubicacionViajeEnCurso.latitude, ubicacionViajeEnCurso.longitude) //registra mi posicion
                }
            }
        }

        val db = FirebaseFirestore.getInstance()
        // document() with no argument generates a fresh id, so each confirmed swipe adds a
        // separate document rather than overwriting one.
        db.collection(CommonClass().ALERTAS).document().set(data)
            .addOnSuccessListener { aVoid: Void? ->
                Toast.makeText(activity, "Emergencia Enviada", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e: Exception ->
                Log.w("Tag", "Error adding document", e)
                Toast.makeText(activity, "Emergencia no enviada", Toast.LENGTH_SHORT).show()
            }
    }
}
