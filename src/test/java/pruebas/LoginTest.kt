/*
 * Drives the Login screen under Robolectric: each test opens it through abrir, fills both fields
 * and taps the login button through entrar, then checks the outcome. A good sign-in with the
 * remember switch on is checked three ways: by the Pasajeros document, by what the Paper book
 * holds, and by a second Login that goes on to CajonActivity without typing. Failed attempts are
 * checked by the error text each field is left with, and both errors are cleared before every try.
 */
package pruebas

import cajon.CajonActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.rm.rmswitch.RMSwitch
import io.paperdb.Paper
import login.Login
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Log in from the launcher screen, remember the credentials, and the errors shown on the fields. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun preparar() = Escena.preparar()

    /**
     * setup() runs create, start and resume, so the screen's views and click listeners exist
     * before any click.
     */
    private fun abrir() = Robolectric.buildActivity(Login::class.java).setup().get()

    private fun entrar(login: Login, correo: String, clave: String) {
        login.txtCorreo.setText(correo); login.txtPassword.setText(clave)
        // The idle step lets the sign-in result be handled before the caller asserts.
        login.findViewById<android.view.View>(R.id.btnLogin).performClick(); Escena.idle()
    }

    /**
     * Waits with peek, which leaves the queued start in place, then takes it with
     * nextStartedActivity, so a later call only sees newer starts.
     */
    private fun abrioCajon(login: Login) =
        Escena.esperar { shadowOf(login).peekNextStartedActivity() != null } &&
            shadowOf(login).nextStartedActivity.component!!.className == CajonActivity::class.java.name

    @Test fun entraRecuerdaYEntraSolo() {
        val uid = Escena.pasajero()
        val login = abrir()
        // The switch is turned on before signing in, so the e-mail and uid are written to the
        // Paper book.
        login.findViewById<RMSwitch>(R.id.switchRecordarPass).performClick()
        entrar(login, "ana@correo.mx", "secreta1")
        assertTrue(abrioCajon(login))
        val doc = Escena.db.collection("Pasajeros").document(uid).get().result
        // token_sesion must no longer hold the value the rider was set up with, so sign-in wrote a
        // new session token.
        assertNotEquals("T0", doc.getString("token_sesion"))
        assertEquals("Android", doc.getString("plataforma"))
        // The stored push token must be the one FirebaseMessaging reports.
        assertEquals(FirebaseMessaging.getInstance().token.result, doc.getString("token"))
        // No password is stored: the uid marks the session FirebaseAuth keeps across starts.
        assertEquals(listOf("ana@correo.mx", uid), listOf("correo", "password").map { Paper.book().read<String>(it) })

        // The next Login finds the remembered e-mail and goes on by itself.
        val otra = abrir()
        // The second screen reads the book when it starts: the switch shows checked, and
        // CajonActivity opens with nothing typed.
        assertTrue(otra.findViewById<RMSwitch>(R.id.switchRecordarPass).isChecked)
        assertTrue(abrioCajon(otra))
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test fun erroresEnLosCampos() {
        Escena.pasajero()
        FirebaseAuth.addAccountForTests("bloqueada@correo.mx", "secreta1", null, true)
        FirebaseAuth.addAccountForTests("chofer@correo.mx", "secreta1", null, false) // no Pasajeros document
        val login = abrir()
        fun errores(c: String, p: String): List<String?> {
            // Errors are cleared first, so a field shows an error only if this attempt set it.
            login.txtCorreo.error = null; login.txtPassword.error = null
            entrar(login, c, p)
            return listOf(login.txtCorreo.error?.toString(), login.txtPassword.error?.toString())
        }
        // Each pair is (e-mail error, password error); for example, "ana.correo.mx" fails the
        // format check, and the password gets no error.
        assertEquals(listOf("Correo necesario", "Contraseña necesaria"), errores("", ""))
        assertEquals(listOf("Correo no valido", null), errores("ana.correo.mx", "x"))
        assertEquals(listOf("Correo no registrado", null), errores("nadie@correo.mx", "secreta1"))
        assertEquals(listOf(null, "Contraseña Incorrecta"), errores("ana@correo.mx", "otra123"))
        assertEquals(listOf(null, "Cuenta bloqueada. Reestablece tu contraseña"), errores("bloqueada@correo.mx", "secreta1"))
        assertEquals(listOf("La cuenta es de Pasajero, Ingresa a la app del Pasajero", null), errores("chofer@correo.mx", "secreta1"))
        // With no network the sign-in fails with no auth code: the spinner closes, the app goes on.
        FirebaseAuth.offlineForTests("signIn")
        assertEquals(listOf(null, null), errores("ana@correo.mx", "secreta1"))
        // The latest dialog is the sign-in spinner, which must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(login).peekNextStartedActivity())
    }
}
