/*
 * Shows a modal error dialog with a caller-given title and message, built from
 * layout_error_tarjeta_cte, whose btnAceptar button dismisses it. A null activity makes the call
 * do nothing.
 */
package beldalia.registro_tarjeta

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import mx.valrofen.appzounyrider.R

class FuncionesRegistrarTarjeta {

    fun errorTarjetaCliente(activity: Activity?, mensaje : String, titulo: String){

        if(activity!=null) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_error_tarjeta_cte)

            // The casts throw if the layout lacks these ids or holds other view types there.
            val boton = dialog.findViewById(R.id.btnAceptar) as Button
            val lblTitulo = dialog.findViewById(R.id.lblError) as TextView
            val message = dialog.findViewById(R.id.lblMensaje) as TextView
            message.text = mensaje
            lblTitulo.text = titulo

            boton.setOnClickListener { dialog.dismiss() }
            // These window settings come before show(): full width, height fitted to the content,
            // and a transparent background so only the layout's own drawing is seen.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }
}
