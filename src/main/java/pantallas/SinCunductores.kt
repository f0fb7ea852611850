/*
 * Builds and shows a one-button dialog saying the driver search found no driver, hosted by the
 * activity passed in.
 */
package pantallas

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams
import android.widget.Button
import mx.valrofen.appzounyrider.R

/**
 * Holds no state, so a new instance per call behaves the same as a shared one.
 */
class SinCunductores {

    /**
     * Dialog Sin conductores: the driver search ran out of time without a driver.
     */
    fun mostrarDialogSinConductores(activity: Activity?) {
        // A null activity shows nothing, as in SinInternet.
        if (activity != null) {
            // The title bar is removed before setContentView, since window features must be
            // requested before content is added.
            val sinConductores = Dialog(activity, android.R.style.Theme_Dialog)
            sinConductores.requestWindowFeature(Window.FEATURE_NO_TITLE)
            sinConductores.setContentView(R.layout.dialog_sin_conductores)

            val btnAceptar = sinConductores.findViewById<Button>(R.id.btnAceptar)
            btnAceptar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Aceptar only closes the dialog; the caller gets no notice of it.
                    sinConductores.dismiss()
                }
            })

            // These window changes run after setContentView and before show(): the keyboard stays
            // hidden, the dialog spans the full width with the layout's height, and the
            // transparent background lets the layout's own shape show.
            sinConductores.getWindow()?.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            sinConductores.getWindow()?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            sinConductores.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            sinConductores.show()
        }
    }
}
