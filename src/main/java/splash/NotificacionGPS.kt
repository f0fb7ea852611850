/*
 * Shows a modal dialog built from the dialog_sin_gps layout that closes when btnAceptar is tapped.
 */
package splash

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import mx.valrofen.appzounyrider.R

class NotificacionGPS(){

    fun mostrarDialogGPS(activity: Activity){
        val dialog = Dialog(activity, android.R.style.Theme_Dialog)
        // Must run before setContentView, or Android throws when the feature is requested later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sin_gps)
        val btnAceptar = dialog.findViewById<Button>(R.id.btnAceptar)
        btnAceptar.setOnClickListener {

            dialog.dismiss()
        }
        val window = dialog.window
        // The dialog is shown only when it has a window; it spans the full width, sizes its height
        // to its content and has a transparent background so only the layout's own drawing shows.
        if(window!=null){
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }



    }
}
