/*
 * Shows a full-width dialog over the given activity whose only action, the btnAceptar button,
 * closes it; a null activity shows nothing.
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

class SinInternet {

    /**
     * Dialog Sin internet
     */
    fun mostrarDialogSinInternet(activity: Activity?) {
        if (activity != null) {
            val sinInternet = Dialog(activity, android.R.style.Theme_Dialog)
            sinInternet.requestWindowFeature(Window.FEATURE_NO_TITLE)
            sinInternet.setContentView(R.layout.dialog_sin_internet)

            val btnAceptar = sinInternet.findViewById<Button>(R.id.btnAceptar)
            // Dismissing is the only effect of the click; the dialog itself neither checks nor
            // retries connectivity.
            btnAceptar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    sinInternet.dismiss()
                }
            })

            // These window settings are applied before show(): a full-width, content-height layout
            // with a transparent background, so only the layout's own drawing appears.
            sinInternet.getWindow()?.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            sinInternet.getWindow()?.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            sinInternet.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            sinInternet.show()
        }
    }
}
