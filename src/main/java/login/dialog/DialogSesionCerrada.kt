/*
 * Shows a dialog built from dialog_cerrar over the given activity, with a transparent background
 * and a window filling the screen, closed by tapping lblNo or touching outside it.
 */
package login.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import mx.valrofen.appzounyrider.R

class DialogSesionCerrada {
    /**
     * Creates a new Dialog on each call and returns nothing, so the caller keeps no handle to
     * dismiss it.
     */
    fun cerrarSesion(activity: Activity){
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cerrar)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // MATCH_PARENT on both axes, set after setContentView, makes the window cover the whole
        // screen.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val lblNo: TextView = dialog.findViewById(R.id.lblNo)

        lblNo.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

}
