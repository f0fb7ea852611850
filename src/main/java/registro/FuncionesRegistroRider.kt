package registro

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.widget.EditText
import android.widget.Toast

import cajon.CajonActivity

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import dmax.dialog.SpotsDialog

import io.paperdb.Paper

import modelo.EventBusMessage

import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

//en esta clase se encuentran todas las funcoines necesarios para ralizar el registro del rider
class FuncionesRegistroRider {

    //este meotod verificar que el numero de telefono ingresado pertenece a un conductor regsitrado
    fun validarNumeroConductor(celular: String) {

        // Only a successful query with a non-null result posts an event. A failed query posts
        // nothing, so the subscriber gets no answer for that number.
        val db = FirebaseFirestore.getInstance()

        db.collection(CommonClass().CONDUCTORES)
            .whereEqualTo("celular", celular)
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot?> ->
                if (task.isSuccessful) {
                    // The same rule holds here: a failed query or a null result posts no event at
                    // all.
                    task.result?.let {
                        val isEmptyDriver = it.isEmpty

                        Log.e("isEmpty", "" + isEmptyDriver)

                        val busEvent = EventBusMessage()
                        if (isEmptyDriver) {
                            //el numero de celular no pertenece a un conductor, res puede continuar con el registro
                            //codigo de registro: 18

                            busEvent.codigoApp = 18
                        } else {
                            //el numero de celular pertenece a un conductor
                            //codigo de registro: 16
                            busEvent.codigoApp = 16
                        }
                        // postSticky keeps the last event on the bus, so a subscriber that
                        // registers after the query finishes still receives code 18 or 16.
                        EventBus.getDefault().postSticky(busEvent)
                    }
                }
            }
    }


    //este meotod verificar que el numero de telefono ingresado pertenece a un pasajero regsitrado
    fun validarNumeroPasajero(celular: String) {

        Log.e("buscarNumeroEnBD", "" + celular)
        val db = FirebaseFirestore.getInstance()

        db.collection(CommonClass().PASAJEROS)
            .whereEqualTo("celular", celular)
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot?> ->
                if (task.isSuccessful) {
                    task.result?.let {
                        val isEmptyPassenger = it.isEmpty

                        Log.e("isEmpty", "" + isEmptyPassenger)

                        val busEvent = EventBusMessage()
                        if (isEmptyPassenger) {
                            //el numero de celular no pertenece a un pasajero, res puede continuar con el registro
                            //codigo de registro: 17

                            busEvent.codigoApp = 17
                        } else {
                            //el numero de celular pertenece a un pasajero
                            //codigo de registro: 15
                            busEvent.codigoApp = 15
                        }
                        // This posts the sticky event with code 17 when no passenger has the
                        // number, or 15 when one already does.
                        EventBus.getDefault().postSticky(busEvent)
                    }
                }
            }
    }

    //este meotod es el encargado de verificar que los datos ingresados sean los correctos
    fun validar(
            txtNombre: EditText,
            txtApellidos: EditText,
            txtPasswordConfirmar: EditText,
            txtCorreo: EditText,
            txtPassword: EditText,
            sexo: String,
            applicationContext: Context
    ): Boolean {

        var datosValidos: Boolean
        var camposLlenos = false
        var passwordValido = false

        //verificar que los campos esten llenos
        var campos = arrayOf(txtNombre, txtApellidos, txtPasswordConfirmar, txtCorreo, txtPassword)

        // Both flags start true, and the checks below only ever turn them false.
        camposLlenos = true
        passwordValido = true


        for (campo in campos) {
            // Any single empty field makes the overall result false. Every empty field gets its
            // own error, and filled fields have their error cleared.
            if (campo.text.toString().length == 0) {
                campo.error = "Campo necesario"
                camposLlenos = false
            } else {
                campo.error = null
            }
        }

        // Length is checked first, so a password under 6 characters only shows "too short", even
        // if the confirmation differs. For example, "abc" is 3 characters and fails here.
        if (txtPassword.text.toString().length < 6) {
            txtPassword.error = "Contraseña muy corta"
            passwordValido = false
        } else if (txtPassword.text.toString() == txtPasswordConfirmar.text.toString()) {
            txtPassword.error = null
        } else {
            txtPassword.error = "Contraseñas no coinciden"
            passwordValido = false
        }

        //verifica que el email sea valido
        datosValidos = camposLlenos && passwordValido
        // An invalid email sets the error on its field and makes the result false.
        if (!Patterns.EMAIL_ADDRESS.matcher(txtCorreo.text.toString())
                        .matches()
        ) {
            txtCorreo.error = "Correo no valido"
            datosValidos = false
        } else {
            txtCorreo.error = null
        }

        //manicar que se ingrese el sexo
        if (TextUtils.isEmpty(sexo)) {
            // A missing sex selection makes the result false, even when every text field passed.
            datosValidos = false
            Toast.makeText(applicationContext, "Selecciona tu sexo", Toast.LENGTH_SHORT).show()
        }
        return datosValidos
    }

    //este meotod es el encargado de realizar finalmnete el registro
    fun registro(
            txtNombre: EditText,
            txtApellidos: EditText,
            txtCorreo: EditText,
            txtPassword: EditText,
            sexo: String,
            applicationContext: Context,
            registro: Registro,
            celular: String,
            txtApellidoMaterno: EditText
    ) {


        // Create AlertDialog
        val dialog = SpotsDialog(registro)
        dialog.show()

        dialog.setMessage("Espere un momento...")

        val mAuth = FirebaseAuth.getInstance()

        val credential = EmailAuthProvider.getCredential(txtCorreo.text.toString(), txtPassword.text.toString())

        // This links email and password to the user who is already signed in, so the uid stays the
        // same. The !! operators throw if there is no signed-in user.
        mAuth!!.currentUser!!.linkWithCredential(credential).addOnCompleteListener(registro
        ) { task: Task<AuthResult?> ->

            if (task.isSuccessful()) {

                Log.d("2", "linkWithCredential:success")
                val user = task.result!!.user
                Log.e("User", "" + user!!.uid)

                val data: MutableMap<String, Any> = HashMap()
                data["celular"] = celular
                data["nombre"] = txtNombre.text.toString()
                data["apellidoPaterno"] = txtApellidos.text.toString()
                data["apellidoMaterno"] = txtApellidoMaterno.text.toString()
                data["correo"] = txtCorreo.text.toString()
                // The uid is stored in the document and also used as its id below, so the
                // passenger record can be found by the auth uid.
                data["uuid"] = task.result!!.user!!.uid
                data["sexo"] = sexo
                // The timestamp is filled in by the server, not taken from the device clock.
                data["fecha_registro"] = FieldValue.serverTimestamp()
                data["genero_conductor"] = "I"
                // A new passenger starts with zero rating and zero counts for rated, cancelled and
                // completed trips.
                data["rating"] = 0
                data["viajes_calificados"] = 0
                data["viajes_cancelados"] = 0
                data["viajes_completados"] = 0


                val db = FirebaseFirestore.getInstance()


                // The auth account is linked before this write. If the write fails, the account
                // stays linked but has no passenger document.
                db.collection(CommonClass().PASAJEROS)
                        .document(task.result!!.user!!.uid)
                        .set(data)
                        .addOnSuccessListener {

                            // Registro terminado, enviar al cajon
                            Toast.makeText(applicationContext, "Usuario Registrado!", Toast.LENGTH_SHORT).show()
                            // Only a successful write closes the dialog and navigates; the failure
                            // listener below closes it and tells the user, who stays on the form.
                            dialog.dismiss()

                            //borrar cache
                            Paper.init(applicationContext)
                            // This wipes all locally cached Paper data before the main screen
                            // opens.
                            Paper.book().destroy()


                            registro.startActivity(Intent(applicationContext, CajonActivity::class.java))
                            // finish removes the registration screen from the back stack.
                            registro.finish()

                        }
                        .addOnFailureListener { e: java.lang.Exception ->
                            // Manejar fallo
                            Log.e("Error", "" + e.toString())
                            dialog.dismiss()
                            Toast.makeText(applicationContext, "No se pudo completar el registro", Toast.LENGTH_SHORT).show()
                        }


            } else {
                Log.e("Error", "linkWithCredential:failure", task.exception)
                // On link failure the dialog closes and the user stays on the form with no message
                // shown.
                dialog.dismiss()
            }
        }


    }
}
