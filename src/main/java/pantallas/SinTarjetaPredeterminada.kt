/*
 * Shows a full-width dialog whose btnIrTarjeta button opens the NuevaTarjeta activity and then
 * closes the dialog; a null activity shows nothing.
 */
package pantallas

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams
import android.widget.Button
import mx.valrofen.appzounyrider.R
import garveria.nueva_tarjeta.NuevaTarjeta

class SinTarjetaPredeterminada {

    /**
     * Dialog Tarjeta
     */
    fun mostrarDialogTarjeta(activity: Activity?) {
        if (activity != null) {
            val sinTarjeta = Dialog(activity, android.R.style.Theme_Dialog)
            sinTarjeta.requestWindowFeature(Window.FEATURE_NO_TITLE)
            sinTarjeta.setContentView(R.layout.layout_dialog_tarjeta)

            val btnTarjeta = sinTarjeta.findViewById<Button>(R.id.btnIrTarjeta)
            btnTarjeta.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The extra "tarjetas" is always sent with the value 0; what that value means
                    // is decided inside NuevaTarjeta.
                    val intent = Intent(activity, NuevaTarjeta::class.java)
                    intent.putExtra("tarjetas", 0)
                    activity.startActivity(intent)
                    // The dialog is closed after the new screen is requested, so returning to this
                    // activity does not show the dialog again.
                    sinTarjeta.dismiss()
                }
            })

            // These window settings are applied before show(): full width, content height, and a
            // transparent background behind the layout.
            sinTarjeta.getWindow()?.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            sinTarjeta.getWindow()?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            sinTarjeta.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            sinTarjeta.show()
        }
    }
}
