/*
 * Builds and shows the modal that reports the result of a ticket submission started from
 * CrearTicket. It inflates layout_confirmacion into a titleless Dialog and picks the message and
 * icon from the status code. Its accept button finishes the calling activity, so acknowledging the
 * result also leaves the ticket screen.
 */
package tickets.crear_ticket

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
import android.widget.ImageView
import android.widget.TextView
import mx.valrofen.appzounyrider.R

class FuncionesCrearTicket {

    /**
     * Only guardado == 1 counts as saved, and any other value shows the error text. With a null
     * activity, or one the user has already left, no dialog is shown.
     */
    fun mostrarDialogo(guardado: Int, activity: Activity?) {

        if (activity != null && !activity.isFinishing) {
            val dialog = Dialog(activity, android.R.style.Theme_Dialog)

            // The title feature has to be removed before setContentView, because
            // requestWindowFeature cannot be called once content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.layout_confirmacion)


            var imgStatus = dialog.findViewById(R.id.imgStatus) as ImageView
            var lblTextoTicket = dialog.findViewById(R.id.lblTextoTicket) as TextView
            val btnAceptar = dialog.findViewById(R.id.btnAceptar) as Button

            Log.e("acaray",""+guardado.toString())

            if (guardado == 1) {
                lblTextoTicket.setText("Su solicitud ha sido enviada, en breve te daremos seguimiento")
                imgStatus.setImageDrawable(activity.applicationContext.resources.getDrawable(R.drawable.icn_check_ok))
            }else{
                lblTextoTicket.setText("Ocurrió un error. Favor de intentarlo más tarde")
                imgStatus.setImageDrawable(activity.applicationContext.resources.getDrawable(R.drawable.icn_alerta))
            }

            // The button finishes the whole activity instead of only dismissing the dialog, which
            // returns the user to the previous screen.
            btnAceptar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.finish()
                }
            })

            // Makes the window full width and as tall as its content, with a transparent
            // background so only the layout's own drawing shows. The soft keyboard stays hidden
            // while the dialog is up.
            val window = dialog.getWindow()
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()

        }
    }
}
