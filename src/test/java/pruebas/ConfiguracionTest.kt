/*
 * Checks the preferred driver sex setting on the Configuracion screen. The radio button matching
 * the stored genero_conductor starts checked. Each choice is written to the rider's Pasajeros
 * document and posted on EventBus with codigoApp 11. A refused write posts nothing and reports the
 * failure in a toast.
 */
package pruebas

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import com.google.firebase.auth.FirebaseAuth
import configuracion.Configuracion
import modelo.EventBusMessage
import mx.valrofen.appzounyrider.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Configuracion opened from the drawer's intent, for a signed-in rider. */
@RunWith(RobolectricTestRunner::class)
class ConfiguracionTest {
    /**
     * Escena.preparar replaces the default EventBus, so Oyente only hears events from this test.
     */
    @Before fun preparar() = Escena.preparar()

    /**
     * Keeps the genero of each codigoApp 11 event, in the order received, so the test can check
     * both which events were posted and how many.
     */
    class Oyente {
        val generos = mutableListOf<String>()
        @Subscribe fun recibir(e: EventBusMessage) { if (e.codigoApp == 11) generos += e.genero }
    }

    @Test fun generoPreferidoSeMarcaYSeGuarda() {
        // "M" is stored, so the second button (Mujer) should start checked.
        val uid = Escena.pasajero(extra = mapOf("genero_conductor" to "M"))
        // Signing in before the screen opens lets it find the rider's document.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
        val oyente = Oyente().also { EventBus.getDefault().register(it) }
        val a = Robolectric.buildActivity(Configuracion::class.java, Intent(Escena.app, Configuracion::class.java)).setup().get()
        Escena.idle()
        val botones = listOf(R.id.rbtnHombre, R.id.rbtnMujer, R.id.rbtnIndefinido).map { a.findViewById<RadioButton>(it) }
        val marcados = { botones.map { it.isChecked } }
        val guardado = { Escena.db.collection("Pasajeros").document(uid).get().result!!.getString("genero_conductor") }
        assertEquals(listOf(false, true, false), marcados())

        // Hombre is saved as "H".
        botones[0].performClick(); Escena.idle()
        assertEquals(listOf(true, false, false) to "H", marcados() to guardado())
        // Tapping the row around the Indefinido button also selects it, saved as "I".
        a.findViewById<View>(R.id.relaIndefinido).performClick(); Escena.idle()
        assertEquals(listOf(false, false, true) to "I", marcados() to guardado())
        // Exactly two events, one per successful write.
        assertEquals(listOf("H", "I"), oyente.generos)

        // A refused write closes the progress dialog and says so; nothing is posted.
        FirebaseFirestore.denyForTests("Pasajeros/$uid")
        ShadowChoreographer.setPaused(true) // frames only as the clock moves: a SpotsDialog left open animates endlessly
        // 20 ms is enough for the refused write to come back while the paused choreographer holds
        // animation frames.
        botones[1].performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("No se pudo actualizar el género", ShadowToast.getTextOfLatestToast())
        // The list is unchanged, so the failed write posted nothing.
        assertEquals(listOf("H", "I"), oyente.generos)
        // Unregistering leaves no subscriber on the bus after the test.
        EventBus.getDefault().unregister(oyente)
    }
}
