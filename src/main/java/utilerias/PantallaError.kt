package utilerias

import android.app.Activity
import android.app.AlertDialog

class PantallaError {

    /**
     * Shows the error message in a dialog that closes with "Aceptar".
     */
    fun mostrarDialogoError(activity: Activity, mensaje: String) {
        // Back or a tap outside also closes it, since the builder keeps the default cancelable
        // setting.
        AlertDialog.Builder(activity)
            .setTitle("Error")
            .setMessage(mensaje)
            .setPositiveButton("Aceptar") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
