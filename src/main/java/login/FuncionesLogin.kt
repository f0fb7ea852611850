package login

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText

import cajon.CajonActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

import dmax.dialog.SpotsDialog

import io.paperdb.Paper

import java.util.UUID

import mx.valrofen.common.CommonClass

class FuncionesLogin {
    var dialog: AlertDialog? = null
    fun autoLogin(user: String, pwd: String, txtCorreo: EditText, txtPassword: EditText, login: Login, guardarContrasena: Boolean, context: Context,idViajeProgramado:String?) {
        txtCorreo.setText(user)
        txtPassword.setText(pwd)
        this.dialog = SpotsDialog(login)
        dialog!!.show()
        dialog!!.setMessage("Espere un momento...")
        Log.e("correo", "" + user)
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user, pwd)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(FirebaseAuth.getInstance().currentUser!!.uid)
                                .get()
                                .addOnSuccessListener {
                                    dialog!!.dismiss()
                                    // Solo las cuentas de pasajero tienen documento en esta colección
                                    if (it.exists()) {
                                        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                                            if (!task.isSuccessful) {
                                                Log.e("Errpr", "Fetching FCM registration token failed", task.exception)
                                                return@addOnCompleteListener
                                            }
                                            val token = task.result
                                            val documento = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(FirebaseAuth.getInstance().currentUser!!.uid)
                                            val token_sesion = UUID.randomUUID().toString().replace("-", "").toUpperCase()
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
                                            Paper.book().write(CommonClass().password, txtPassword.text.toString())
                                        } else {
                                            Paper.init(context)
                                            Paper.book().destroy()
                                        }
                                    } else {
                                        Log.e("USUARIO", "EL USUARIO ES CONDUCTOR TRATANDO DE ENTRAR EN LA APP PASAJERO")
                                        txtCorreo.error = "La cuenta es de Pasajero, Ingresa a la app del Pasajero"
                                    }
                                }
                    } else {
                        Paper.init(context)
                        Paper.book().destroy()
                        val errorCode = (task.exception as FirebaseAuthException?)!!.errorCode
                        Log.e("errorCode", errorCode)
                        dialog!!.dismiss()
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
