/*
 * Covers rider sign-up. abrirCelular reaches EnviarNumCelular from Login, where a country is
 * picked, a number is typed key by key, and an SMS code is sent, resent and entered. A confirmed
 * code opens Registro; once its form is filled and a sex chosen, it creates the account and its
 * Pasajeros document and opens CajonActivity. The other tests check numbers already held by riders
 * or drivers, a wrong SMS code, the form's errors one by one, and a refused Firestore write.
 */
package pruebas

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import co.ceryle.radiorealbutton.RadioRealButtonGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import login.Login
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import registro.EnviarNumCelular
import registro.FuncionesRegistroRider
import registro.Registro

/** Login › btnIrRegistrar › EnviarNumCelular (number, SMS code, country) › Registro › CajonActivity. */
@RunWith(RobolectricTestRunner::class)
class RegistroTest {
    @Before fun preparar() {
        Escena.preparar()
    }

    private fun abrirCelular(): ActivityController<EnviarNumCelular> {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<View>(R.id.btnIrRegistrar).performClick()
        // Returns the controller so the test can close the screen itself.
        return Escena.siguiente(login, EnviarNumCelular::class.java)
    }

    /** Types [texto] key by key, so the screen's TextWatcher sees each step. */
    private fun teclear(a: Activity, id: Int, texto: String) =
        a.findViewById<EditText>(id).run { setText(""); texto.forEach { append(it.toString()) } }

    /**
     * Each click is followed by idle, so posted callbacks finish before the next assertion.
     */
    private fun clic(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Escena.idle() }

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun llenar(r: Registro, vararg campos: Pair<Int, String>) = campos.forEach { (id, v) -> r.findViewById<EditText>(id).setText(v) }

    @Test fun registraAlPasajero() {
        val control = abrirCelular(); val celular = control.get()
        // The flag opens the country list, the search text filters it, a pick sets the dial code.
        clic(celular, R.id.lblCodeCountry)
        val lista = ShadowDialog.getLatestDialog()
        // Filtering by "colom" leaves one row, and picking it sets +57.
        lista.findViewById<SearchView>(R.id.action_search).setQuery("colom", false)
        val filas = lista.findViewById<RecyclerView>(R.id.recyclerCodeCountry)
        assertTrue(Escena.esperar { filas.adapter!!.itemCount == 1 })
        // Layout is needed before any view holder exists.
        filas.measure(0, 0); filas.layout(0, 0, 480, 400)
        filas.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("+57", texto(celular, R.id.lblCode))

        teclear(celular, R.id.txtCelular, "5512345678")
        // The watcher formats ten digits as 2-4-4: 5512345678 becomes 55-1234-5678.
        assertEquals("55-1234-5678", texto(celular, R.id.txtCelular))
        clic(celular, R.id.btnEnviarCodigo)
        val numero = "+575512345678" // the "1" after the dial code is Mexico's alone
        // This is the code sent for the number; resending must issue a new one.
        val primero = PhoneAuthProvider.lastSmsCode(numero)!!
        clic(celular, R.id.lblEnviarAgain)
        val codigo = PhoneAuthProvider.lastSmsCode(numero)!!
        assertNotEquals(primero, codigo)
        assertEquals("Código enviado a $numero", ShadowToast.getTextOfLatestToast())

        // Once a code has been sent, the same field takes the code.
        teclear(celular, R.id.txtCelular, codigo)
        clic(celular, R.id.btnEnviarCodigo)
        assertEquals("El código que ingresaste es CORRECTO.", texto(celular, R.id.lblTexto))
        // A second tap after the code is confirmed moves on to Registro.
        clic(celular, R.id.btnEnviarCodigo)
        val registro = Escena.siguiente(celular, Registro::class.java).get()
        // The phone screen is closed before the form is used.
        control.pause().stop().destroy()

        llenar(registro, R.id.txtNombre to "Luis", R.id.txtApellidos to "Pérez", R.id.txtApellidoMaterno to "Gómez",
            R.id.txtCorreo to "luis@correo.mx", R.id.txtPassword to "secreta1", R.id.txtPasswordConfirmar to "secreta1")
        // The first option is stored as "H".
        registro.findViewById<RadioRealButtonGroup>(R.id.radioGroup).getChildAt(0).performClick()
        clic(registro, R.id.btnRegistrar)
        assertEquals(CajonActivity::class.java.name, shadowOf(registro).nextStartedActivity.component!!.className)
        val usuario = FirebaseAuth.getInstance().currentUser!!
        val doc = Escena.db.collection("Pasajeros").document(usuario.uid).get().result.data!!
        // Six document fields in order, plus the auth account's e-mail; celular must be the full
        // number built above.
        assertEquals(listOf("Luis", "Pérez", "Gómez", "luis@correo.mx", numero, "H", "luis@correo.mx"),
            listOf("nombre", "apellidoPaterno", "apellidoMaterno", "correo", "celular", "sexo").map { doc[it] } + usuario.email)
    }

    @Test fun numeroOcupadoYCodigoIncorrecto() {
        // A rider with this number already exists; with the starting dial code, typing 5511111111
        // gives the same +521 number.
        Escena.pasajero(extra = mapOf("celular" to "+5215511111111"))
        // A driver holds 5522222222, which is refused with a different message.
        Escena.db.collection("Conductores").document("c1").set(mapOf("celular" to "+5215522222222"))
        val control = abrirCelular(); val celular = control.get()
        fun enviar(n: String): CharSequence? {
            teclear(celular, R.id.txtCelular, n); clic(celular, R.id.btnEnviarCodigo)
            return celular.findViewById<EditText>(R.id.txtCelular).error
        }
        assertEquals("Número Registrado a un Pasajero", enviar("5511111111"))
        assertEquals("Número Registrado Anteriormente", enviar("5522222222"))
        // A free number gets a code sent.
        enviar("5533333333")
        // Picks whichever of 000000 and 111111 differs from the code sent, so the entered code is
        // always wrong.
        enviar(if (PhoneAuthProvider.lastSmsCode("+5215533333333") == "000000") "111111" else "000000")
        assertTrue(texto(celular, R.id.lblTexto).contains("INCORRECTO"))
        control.pause().stop().destroy()
    }

    @Test fun erroresDelFormulario() {
        Escena.pasajero()
        // Registro reads the confirmed number from the celular extra.
        val intent = Intent(Escena.app, Registro::class.java).putExtra("celular", "+5215512345678")
        val r = Robolectric.buildActivity(Registro::class.java, intent).setup().get()
        fun error(id: Int, vararg campos: Pair<Int, String>): String? {
            // Fields keep their text between calls, so each call changes only the fields it names.
            llenar(r, *campos); clic(r, R.id.btnRegistrar)
            return r.findViewById<EditText>(id).error?.toString()
        }
        // With every field empty, the name gets the required-field error.
        assertEquals("Campo necesario", error(R.id.txtNombre))
        assertEquals("Contraseña muy corta", error(R.id.txtPassword, R.id.txtNombre to "Luis", R.id.txtApellidos to "Pérez",
            R.id.txtCorreo to "luis@correo.mx", R.id.txtPassword to "abc", R.id.txtPasswordConfirmar to "abc"))
        assertEquals("Contraseñas no coinciden", error(R.id.txtPassword, R.id.txtPassword to "secreta1", R.id.txtPasswordConfirmar to "secreta2"))
        // The passwords now match; with no sex chosen, the screen reports that by toast.
        error(R.id.txtPassword, R.id.txtPasswordConfirmar to "secreta1")
        assertEquals("Selecciona tu sexo", ShadowToast.getTextOfLatestToast())
        r.findViewById<RadioRealButtonGroup>(R.id.radioGroup).getChildAt(1).performClick()
        assertEquals("Correo no valido", error(R.id.txtCorreo, R.id.txtCorreo to "luis.correo.mx"))
        // validar is called directly with sex "M" and refuses the malformed e-mail.
        assertFalse(FuncionesRegistroRider().validar(r.findViewById(R.id.txtNombre), r.findViewById(R.id.txtApellidos),
            r.findViewById(R.id.txtPasswordConfirmar), r.findViewById(R.id.txtCorreo), r.findViewById(R.id.txtPassword), "M", r))
        // An e-mail already used by the seeded rider is refused.
        assertEquals("Correo ya registrado", error(R.id.txtCorreo, R.id.txtCorreo to "ana@correo.mx"))
        // A refused passenger write is told, and the form stays (the signed-in account stands for the phone one).
        FirebaseAuth.addAccountForTests("tel@correo.mx", "secreta1", null, false)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("tel@correo.mx", "secreta1")
        // Refuses writes to the whole Pasajeros collection.
        FirebaseFirestore.denyForTests("Pasajeros")
        error(R.id.txtCorreo, R.id.txtCorreo to "luis@correo.mx")
        assertEquals("No se pudo completar el registro", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(r).peekNextStartedActivity())
    }
}
