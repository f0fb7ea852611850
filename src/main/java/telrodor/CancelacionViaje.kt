/*
 * Cancels a trip from the passenger's side through two dialogs shown one after another, then
 * records the cancellation in Firestore. The swipe dialog opens the reason dialog. A non-empty
 * reason starts one batch of field updates on the trip document. Nothing is kept between calls;
 * the trip id, origin and radius flag are passed along as parameters. conductorCancelaViaje stands
 * apart and only shows a message saying who cancelled. Every dialog gets the same window setup: no
 * title, full width, content height and a transparent background.
 */
package telrodor

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.shitij.goyal.slidebutton.SwipeButton

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import modelo.EventBusMessage

import org.greenrobot.eventbus.EventBus

class CancelacionViaje {
    /**
     * Nothing is shown when tokenConductor or activity is null. idViaje is only forced non-null
     * with !! when the swipe is confirmed, so a null id throws at that moment rather than when
     * this method is called.
     */
    fun mostrarDialogCancelar(activity: FragmentActivity?, idViaje: String?, tokenConductor: String?, origen:LatLng?, finDentroRadio:Boolean) {

        if (tokenConductor != null) {
            activity?.let {
                val dialog = Dialog(it, android.R.style.Theme_Dialog)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.layout_dialog_cancelar)
                val btnCancelar = dialog.findViewById<SwipeButton>(R.id.btnCancelar)

                btnCancelar.addOnSwipeCallback(object : SwipeButton.Swipe {

                    override fun onButtonPress() {
                    }

                    override fun onSwipeCancel() {

                    }

                    // The swipe dialog is dismissed before the reason dialog is built, so only one
                    // of them is on screen at a time.
                    override fun onSwipeConfirm() {
                        dialog.dismiss()
                        mostrarDialogGuardarCancelacion(it, idViaje!!, tokenConductor, origen, finDentroRadio)
                    }
                })

                // The keyboard stays hidden when the dialog opens, the width matches the screen
                // and the height wraps the layout. The transparent window background leaves only
                // the layout's own drawing visible.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.show()

            }
        }

    }

    private fun mostrarDialogGuardarCancelacion(activity: FragmentActivity, documento: String, tokenConductor:String?, origen:LatLng?, finViajeEnRadio:Boolean) {
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_dialog_guardar_cancelacion)

        val button = dialog.findViewById<Button>(R.id.btnGuardarCancelacion)
        val txtMotivoCancelar = dialog.findViewById<TextView>(R.id.txtMotivoCancelar)

        // An empty reason keeps the dialog open and sets an inline error. The check is isNotEmpty,
        // so a reason of only spaces, such as " ", is accepted and saved as it is.
        button.setOnClickListener{
            when {
                txtMotivoCancelar.text.toString().isNotEmpty() -> {
                    // This clears the error left by an earlier empty attempt before the dialog
                    // closes.
                    txtMotivoCancelar.error = null
                    dialog.dismiss()
                    guardarMotivoCancelacion(activity, txtMotivoCancelar.text.toString(), documento, tokenConductor,
                        origen, finViajeEnRadio)
                }
                else -> txtMotivoCancelar.error = "Campo obligatorio"
            }



        }

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }


    /**
     * Every update goes into one batch, so either all of the fields are written or none are. The
     * timestamp is filled in by the server at commit time, not taken from the device clock.
     */
    private fun guardarMotivoCancelacion(activity: FragmentActivity, motivo:String, documento:String, tokenConductor:String?, origen:LatLng?, finViajeEnRadio:Boolean){

        val db = FirebaseFirestore.getInstance()
        val batch = db.batch()
        val referenciaViaje = db.collection(CommonClass().VIAJES)
            .document(documento)

        batch.update(referenciaViaje, "status","Cancelado")
        batch.update(referenciaViaje, "horaCancelacion",FieldValue.serverTimestamp())

        batch.update(referenciaViaje, "motivoCancelacion",motivo)
        batch.update(referenciaViaje, "cancelo","Pasajero")
        // With a null origin, neither the coordinate nor finDentroRadio is written, so the
        // finViajeEnRadio argument has no effect in that case.
        if(origen != null){
            batch.update(referenciaViaje, "coordenadaCancelacion",GeoPoint(origen.latitude, origen.longitude))
            batch.update(referenciaViaje, "finDentroRadio",finViajeEnRadio)
        }



        // The event with code 9 is posted only when the commit succeeded; a failure is shown.
        batch.commit().addOnSuccessListener {
            val mensaje = EventBusMessage()
            mensaje.codigoApp = 9
            EventBus.getDefault().post(mensaje)
        }.addOnFailureListener { Toast.makeText(activity, "No se pudo cancelar el viaje", Toast.LENGTH_SHORT).show() }
    }

    /**
     * With a null activity nothing is shown. The text follows cancelo: exactly "Pasajero", the
     * same value that guardarMotivoCancelacion writes, gives the passenger message. Any other
     * non-null value, including "pasajero" in lower case, gives the driver message, and null gives
     * the generic one.
     */
    fun conductorCancelaViaje(activity: FragmentActivity?, cancelo:String?) {

        if (activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_dialog_mensaje_cancelacion)

            val lblGoogleMaps = dialog.findViewById<TextView>(R.id.lblGoogleMaps)
            val btnAceptar = dialog.findViewById<Button>(R.id.btnAceptar)


            if (cancelo != null) {
                when {
                    cancelo == "Pasajero" -> lblGoogleMaps.text = "Has cancelado el viaje "
                    else -> lblGoogleMaps.text = "El conductor canceló el viaje"
                }
            }else lblGoogleMaps.text = "El viaje ha sido Cancelado"

            // Accepting only closes the dialog; nothing is written or posted.
            btnAceptar.setOnClickListener {
                dialog.dismiss()
            }

            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

    }
}
