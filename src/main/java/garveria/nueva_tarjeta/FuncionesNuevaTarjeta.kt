/*
 * Checks the card form fields and writes a registered card to Firestore under the signed-in
 * passenger, then tells the rest of the app over EventBus. validar only sets error marks on the
 * EditTexts and returns a single pass/fail flag. registrarTarjetaFirebase stores the last four
 * digits, the token, the expiry, a brand and a default flag. On success it finishes the given
 * activity, and in both outcomes it dismisses the given progress dialog.
 */
package garveria.nueva_tarjeta

import android.app.AlertDialog
import android.util.Log
import android.widget.EditText

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import modelo.EventBusMessage
import modelo.Tarjeta

import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

class FuncionesNuevaTarjeta {

    //valida campos
    public fun validar(txtNumeroTarjeta:EditText,txtMes:EditText,txtAnio:EditText,txtCCV: EditText,txtNombre:EditText,
                       txtCorreo:EditText,txtDireccion:EditText,txtCP:EditText):Boolean{
        // Every check runs and can only turn OK to false, so all failing fields show their error
        // at once instead of stopping at the first.
        var OK:Boolean=true

        // Clearing the card fields first removes errors left from an earlier attempt once they are
        // corrected; the contact fields are reset inside the loop below.
        txtNumeroTarjeta.setError(null)
        txtCCV.setError(null)
        txtMes.setError(null)
        txtAnio.setError(null)

        // The length includes the dashes the activity inserts, so 16 digits typed as
        // 1234-5678-9012-3456 give 19 characters and pass.
        if (txtNumeroTarjeta.text.toString().length<18){
            txtNumeroTarjeta.setError("Tarjeta Incorrecta")
            OK=false
        }

        if (txtCCV.text.toString().length<3){
            txtCCV.setError("CCV Incorrecto")
            OK=false
        }

        if (txtMes.text.toString().length!=0){
            if (txtMes.text.toString().toInt()>12){
                txtMes.setError("Mes Incorrecto")
                OK=false
            }
        }else{
            txtMes.setError("Mes Incorrecto")
            OK=false
        }

        if (txtAnio.text.toString().length==0){
            txtAnio.setError("Año Incorrecto")
            OK=false
        }

        // The contact fields only need to be non-empty, and each one's error is cleared when it
        // has text.
        listOf(
            Pair(txtNombre, "Campo necesario"),
            Pair(txtCorreo, "Campo necesario"),
            Pair(txtDireccion, "Campo necesario"),
            Pair(txtCP, "Campo necesario")
        ).forEach { (view, errorMsg) ->
            if (view.text.toString().isEmpty()) {
                view.error = errorMsg
                OK = false
            } else {
                view.error = null
            }
        }



        return OK
    }

    /**
     * predeterminada is written as the card's default flag and also decides whether the extra
     * default-card event is posted after the write.
     */
    public fun registrarTarjetaFirebase(tarjeta:Tarjeta,dial:AlertDialog,nuevaTarjeta: NuevaTarjeta,predeterminada:Boolean){
        // datos de la tarjeta a guardar (solo los últimos 4 dígitos)
        val datosTarjeta: MutableMap<String, Any> = HashMap()
        // Only the last four digits are kept, so "4111111111111111" is stored as "1111"; the full
        // number is not written.
        val noTarjeta:String=tarjeta.tarjeta.substring(tarjeta.tarjeta.length-4,tarjeta.tarjeta.length)
        datosTarjeta["tarjeta"] = noTarjeta
        datosTarjeta["tokenBeldalia"] = tarjeta.tokenBeldalia
        datosTarjeta["anio"] = tarjeta.anio
        datosTarjeta["mes"] = tarjeta.mes
        datosTarjeta["fecha_registro"] = FieldValue.serverTimestamp()
        datosTarjeta["predeterminado"]=predeterminada
        val brand: String
        // The brand comes from the first digit alone: a number starting with 4 is "Visa", and
        // anything not starting with 3, 4 or 5 becomes "Desconocida".
        brand = if (tarjeta.tarjeta.startsWith("3")) {
            "AmericanExpress"
        } else if (tarjeta.tarjeta.startsWith("4")) {
            "Visa"
        } else if (tarjeta.tarjeta.startsWith("5")) {
            "MasterCard"
        } else {
            "Desconocida"
        }
        datosTarjeta["brand"] = brand

        // Add a new document with a generated ID
        val db = FirebaseFirestore.getInstance()
        // The card becomes a new auto-ID document under PASAJEROS/{uid}/TARJETAS_PASAJERO; the !!
        // requires a signed-in user.
        db.collection(CommonClass().PASAJEROS)
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection(CommonClass().TARJETAS_PASAJERO)
            .add(datosTarjeta)
            .addOnSuccessListener { documentReference ->
                Log.e("OK","DocumentSnapshot added with ID: " + documentReference.id)

                // Code 12 is posted sticky, so a subscriber that registers after this screen
                // closes still receives it.
                val mensaje= EventBusMessage()
                mensaje.codigoApp = 12
                EventBus.getDefault().postSticky(mensaje)
                // Code 13 goes out only for a default card and carries the same last four, brand
                // and token that were stored.
                if (predeterminada) {
                    val mensaje = EventBusMessage()
                    mensaje.codigoApp = 13
                    mensaje.noTarjeta = noTarjeta
                    mensaje.brand = brand
                    mensaje.tokenBeldalia = tarjeta.tokenBeldalia
                    EventBus.getDefault().post(mensaje)
                }
                // On success the form closes; on failure only the dialog closes, so the user stays
                // on the form.
                nuevaTarjeta.finish()
               dial.dismiss()
            }
            .addOnFailureListener { e ->
                Log.e("ERRPR","Error adding document", e)
                dial.dismiss()
            }
    }

}
