/*
 * Signs a user in and, if the account has a passenger document, registers the device and opens
 * CajonActivity. Firebase email sign-in runs first, or an already completed task when pwd is
 * empty. Next comes a read of the uid's document in the PASAJEROS collection, then the FCM token
 * fetch, then writes to that document. The dialog field is shown at the start and dismissed in
 * each ending branch. Paper keeps or clears the saved login depending on guardarContrasena and on
 * whether sign-in failed.
 */
package login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.Toast

import cajon.CajonActivity

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

import dmax.dialog.SpotsDialog

import io.paperdb.Paper

import java.util.UUID

import mx.valrofen.common.CommonClass

class FuncionesLogin {
    /**
     * Each autoLogin call replaces it, and the async callbacks read it later.
     */
    var dialog: AlertDialog? = null
    /**
     * login is the activity that hosts the dialog and starts the next screen; idViajeProgramado is
     * handed on unchanged and may be null.
     */
    fun autoLogin(user: String, pwd: String, txtCorreo: EditText, txtPassword: EditText, login: Login, guardarContrasena: Boolean, context: Context,idViajeProgramado:String?) {
        // The fields are filled first so that the later Paper write reads the email from txtCorreo
        // and errors attach to these views.
        txtCorreo.setText(user)
        txtPassword.setText(pwd)
        this.dialog = SpotsDialog(login)
        dialog!!.show()
        dialog!!.setMessage("Espere un momento...")
        Log.e("correo", "" + user)
        // No password is stored: an empty one comes from a remembered login, which goes on with the
        // session that FirebaseAuth keeps by itself
        (if (pwd.isEmpty()) Tasks.forResult<AuthResult>(null) else FirebaseAuth.getInstance().signInWithEmailAndPassword(user, pwd))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // This needs a signed-in user; on the empty-password path that means a
                        // session FirebaseAuth still holds, otherwise this throws.
                        FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(FirebaseAuth.getInstance().currentUser!!.uid)
                                .get()
                                .addOnSuccessListener {
                                    // The dialog closes before the FCM fetch, so nothing is shown
                                    // while the token is requested.
                                    dialog!!.dismiss()
                                    // Solo las cuentas de pasajero tienen documento en esta colección
                                    if (it.exists()) {
                                        // This is asynchronous, so the Paper block below runs
                                        // before this callback and saves the login even if the
                                        // token fetch fails.
                                        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                                            if (!task.isSuccessful) {
                                                Log.e("Errpr", "Fetching FCM registration token failed", task.exception)
                                                Toast.makeText(context, "No se pudo iniciar sesión, intenta de nuevo", Toast.LENGTH_SHORT).show()
                                                // The return leaves only this lambda, and the user
                                                // stays on the login screen.
                                                return@addOnCompleteListener
                                            }
                                            val token = task.result
                                            val documento = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            // For example, 123e4567-e89b-12d3-a456-426614174000
                                            // becomes 123E4567E89B12D3A456426614174000, which is
                                            // 32 uppercase hex characters.
                                            val token_sesion = UUID.randomUUID().toString().replace("-", "").toUpperCase()
                                            // These three updates run independently; only the
                                            // success of the FCM token write starts the next
                                            // screen.
                                            documento.update("token_sesion", token_sesion)
                                            documento.update("plataforma", "Android")
                                            documento.update("token", token).addOnSuccessListener {
                                                Log.e("Token", "Token Actualizado")
                                                dialog!!.dismiss()
                                                login.startActivity(Intent(context, CajonActivity::class.java).putExtra("idViajeProgramado",idViajeProgramado))
                                            }
                                        }
                                        if (guardarContrasena) {
                                            Paper.book().write(CommonClass().correo, txtCorreo.text.toString())
                                            // Not the password: the uid only marks the session that the next start goes on with
                                            Paper.book().write(CommonClass().password, FirebaseAuth.getInstance().currentUser!!.uid)
                                        } else {
                                            // destroy empties the whole default book, so both
                                            // saved keys are removed.
                                            Paper.init(context)
                                            Paper.book().destroy()
                                        }
                                    } else {
                                        // No passenger document was found, so only a field error
                                        // is shown and nothing is saved or opened.
                                        Log.e("USUARIO", "EL USUARIO ES CONDUCTOR TRATANDO DE ENTRAR EN LA APP PASAJERO")
                                        txtCorreo.error = "La cuenta es de Pasajero, Ingresa a la app del Pasajero"
                                    }
                                }
                                .addOnFailureListener {
                                    dialog!!.dismiss()
                                    Toast.makeText(context, "No se pudo iniciar sesión, intenta de nuevo", Toast.LENGTH_SHORT).show()
                                }
                    } else {
                        // A failed sign-in clears any saved login, so the next start cannot reuse
                        // it.
                        Paper.init(context)
                        Paper.book().destroy()
                        // The code is null when the exception is not a FirebaseAuthException; then
                        // no branch below matches and only the dialog closes.
                        val errorCode = (task.exception as? FirebaseAuthException)?.errorCode
                        Log.e("errorCode", "" + errorCode)
                        dialog!!.dismiss()
                        // Each branch sets one field's error and clears the other's, so an error
                        // from an earlier attempt does not remain.
                        when (errorCode) {
                            "ERROR_USER_NOT_FOUND" -> {
                                txtCorreo.error = "Correo no registrado"
                                txtPassword.error = null
                            }
                            "ERROR_USER_DISABLED" -> {
                                txtPassword.error = "Cuenta bloqueada. Reestablece tu contraseña"
                                txtCorreo.error = null
                            }
                            "ERROR_WRONG_PASSWORD" -> {
                                txtPassword.error = "Contraseña Incorrecta"
                                txtCorreo.error = null
                            }
                        }
                    }
                }
    }
}
