/*
 * Provides two independent helpers for a failed payment. One shows a modal error dialog with a
 * title and a message. The other sets the trip's Firestore status to Cancelado_pago. The payment
 * flow calls them in that order in each of its failure branches, and they share no state.
 */
package beldalia.realizar_pago

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

class FuncionesRelizarPago {


    /**
     * When there is no activity, nothing is shown and no dialog is created.
     */
    fun errorTarjetaCliente(activity: Activity?, mensaje: String, titulo: String) {
        if (activity != null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_error_tarjeta_cte)

            // These casts throw if the layout lacks one of these ids or gives it another view
            // type.
            val btn_aceptar = dialog.findViewById<View>(R.id.btnAceptar) as Button
            val lbl_error = dialog.findViewById<View>(R.id.lblError) as TextView
            val lbl_mensaje = dialog.findViewById<View>(R.id.lblMensaje) as TextView

            lbl_mensaje.text = mensaje
            lbl_error.text = titulo

            btn_aceptar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    dialog.dismiss()
                }
            })
            // The window is adjusted after setContentView. It takes the full width and only the
            // content's height, and it has a transparent background so the layout's own shape
            // shows. The keyboard is kept hidden.
            dialog.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.getWindow()?.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.getWindow()?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT))

            dialog.show()
        }
    }

    /**
     * This overwrites only the status field. Firestore's update fails if the idViaje document does
     * not exist, and only success is logged.
     */
    fun guardarStatusErrorPago(idViaje: String) {
        val db = FirebaseFirestore.getInstance()
        val dr = db.collection(CommonClass().VIAJES).document(idViaje)
        dr.update("status", "Cancelado_pago").addOnSuccessListener {
            Log.e("pago_no_realizado", "pago no realizado el viaje    " + idViaje)
        }

    }
}
