/*
 * Checks the typed e-mail and asks Firebase Auth to send the password reset message to it. A click
 * on btnRecuperar tests for an empty field first, then the address pattern. Only a valid address
 * reaches enviarCorreo, which shows a progress dialog until the request completes. Success shows a
 * toast and closes the screen; failure keeps it open with the reason set on the e-mail field.
 */
package recuperar_contrasena

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import dmax.dialog.SpotsDialog
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import mx.valrofen.appzounyrider.R
import utilerias.TipoLetra
import utilerias.TransparentStatusBar

/**
 * Sends the password reset e-mail to the address typed, with the same e-mail checks as Login.
 */
class RecuperarContrasena : AppCompatActivity() {

    lateinit var txtCorreo: EditText
    /**
     * Progress dialog of the request in flight. It is created and shown in enviarCorreo and
     * dismissed by the completion listener.
     */
    var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recuperar_contrasena)
        // Keeps the screen on while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        TransparentStatusBar(this)
        TipoLetra().setTipoLetra()
        txtCorreo = findViewById<View>(R.id.txtCorreo) as EditText

        findViewById<View>(R.id.btnRecuperar).setOnClickListener {
            val correo = txtCorreo.text.toString()
            // Emptiness is checked first, so an empty field shows "Correo necesario" rather than
            // the pattern error.
            if (TextUtils.isEmpty(correo)) {
                txtCorreo.error = "Correo necesario"
            } else if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
                txtCorreo.error = "Correo no valido"
            } else {
                // Clears the error left by an earlier attempt before sending.
                txtCorreo.error = null
                enviarCorreo(correo)
            }
        }
        findViewById<View>(R.id.imbBack).setOnClickListener { finish() }
    }

    private fun enviarCorreo(correo: String) {
        // A new dialog is created for each send; the field keeps only the latest one.
        dialog = SpotsDialog(this)
        dialog!!.show()
        dialog!!.setMessage("Espere un momento...")
        FirebaseAuth.getInstance().sendPasswordResetEmail(correo)
                .addOnCompleteListener { task ->
                    dialog!!.dismiss()
                    if (task.isSuccessful) {
                        Toast.makeText(applicationContext, "Te enviamos un correo para restablecer tu contraseña", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // Only a FirebaseAuthException carries an error code. Any other exception
                        // gives null and falls through to the generic message.
                        val errorCode = (task.exception as? FirebaseAuthException)?.errorCode
                        Log.e("errorCode", "" + errorCode)
                        // ERROR_USER_NOT_FOUND is the only code with its own message; every other
                        // failure shows "No se pudo enviar el correo".
                        if (errorCode == "ERROR_USER_NOT_FOUND") {
                            txtCorreo.error = "Correo no registrado"
                        } else {
                            txtCorreo.error = "No se pudo enviar el correo"
                        }
                    }
                }
    }

    override fun attachBaseContext(newBase: Context?) {
        // The wrapped context lets the ViewPump font reach this screen's views; newBase!! throws
        // on null.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
