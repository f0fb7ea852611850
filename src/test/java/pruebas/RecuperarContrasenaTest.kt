/*
 * Opens RecuperarContrasena from Login's forgotten-password button and submits e-mails through
 * pedir, which returns the field's error. A registered e-mail gets a reset message and a toast,
 * and the screen closes. Empty, malformed and unknown e-mails each get an error and no message.
 */
package pruebas

import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import login.Login
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import recuperar_contrasena.RecuperarContrasena

/** Login › btnOlvidePassword › RecuperarContrasena sends the reset e-mail. */
@RunWith(RobolectricTestRunner::class)
class RecuperarContrasenaTest {
    @Before fun preparar() = Escena.preparar()

    private fun abrir(): RecuperarContrasena {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<View>(R.id.btnOlvidePassword).performClick()
        // The screen under test is the one the click started.
        return Escena.siguiente(login, RecuperarContrasena::class.java).get()
    }

    private fun pedir(pantalla: RecuperarContrasena, correo: String): CharSequence? {
        val campo = pantalla.findViewById<EditText>(R.id.txtCorreo)
        campo.setText(correo)
        pantalla.findViewById<View>(R.id.btnRecuperar).performClick()
        Escena.idle()
        // The error is null when the e-mail passed every check.
        return campo.error
    }

    @Test fun enviaElCorreoDeRecuperacion() {
        Escena.pasajero()
        val pantalla = abrir()
        pedir(pantalla, "ana@correo.mx")
        assertEquals(listOf("ana@correo.mx"), FirebaseAuth.passwordResetEmails())
        assertEquals("Te enviamos un correo para restablecer tu contraseña", ShadowToast.getTextOfLatestToast())
        assertTrue(pantalla.isFinishing)
    }

    /**
     * No rider is set up, so even the well-formed address is unknown.
     */
    @Test fun erroresDelCorreo() {
        val pantalla = abrir()
        assertEquals("Correo necesario", pedir(pantalla, ""))
        assertEquals("Correo no valido", pedir(pantalla, "ana.correo.mx"))
        assertEquals("Correo no registrado", pedir(pantalla, "nadie@correo.mx"))
        // None of the refused e-mails led to a reset message.
        assertEquals(emptyList<String>(), FirebaseAuth.passwordResetEmails())
    }
}
