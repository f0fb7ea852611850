/*
 * Checks the help screen: questions seeded in the Catalogos/PreguntasPasajero document appear as
 * rows, and tapping a question adds its answer below it. The messaging icon opens the app's store
 * page when nothing can handle its link, and opens a chat in that app once its activity is
 * registered.
 */
package pruebas

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ayuda.AyudaPasajero
import mx.valrofen.appzounyrider.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AyudaPasajero opened from the drawer's intent. */
@RunWith(RobolectricTestRunner::class)
class AyudaTest {
    /**
     * Resets the fakes and servers for each test, so the seeded questions are the only ones.
     */
    @Before fun preparar() = Escena.preparar()

    /** The texts of the list's rows, after a layout pass. */
    private fun filas(lista: RecyclerView): List<String> {
        // The list is measured and laid out at a fixed size so that its rows exist as children;
        // without this childCount stays zero.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        lista.layout(0, 0, 480, 2000)
        return (0 until lista.childCount).map { i ->
            val fila = lista.getChildAt(i)
            (fila.findViewById<TextView>(R.id.lblPregunta) ?: fila.findViewById(R.id.lblRespuesta)).text.toString()
        }
    }

    @Test fun preguntasSeDesplieganYWhatsAppAbre() {
        Escena.db.collection("Catalogos").document("PreguntasPasajero").set(mapOf("preguntasPasajero" to listOf(
            mapOf("pregunta" to "¿Cómo pago?", "respuesta" to "Con tarjeta o saldo."),
            mapOf("pregunta" to "¿Puedo programar?", "respuesta" to "Sí, hasta 30 días antes."))))
        // setup() runs create, start and resume, so the screen has already asked for the
        // catalogue.
        val a = Robolectric.buildActivity(AyudaPasajero::class.java, Intent(Escena.app, AyudaPasajero::class.java)).setup().get()
        // Idling the looper lets the Firestore read deliver the questions to the adapter.
        Escena.idle()
        val lista = a.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("¿Cómo pago?", "¿Puedo programar?"), filas(lista))
        // Child 1 is the second question, so its answer is inserted as a third row right after it.
        lista.getChildAt(1).performClick()
        assertEquals(listOf("¿Cómo pago?", "¿Puedo programar?", "Sí, hasta 30 días antes."), filas(lista))

        a.findViewById<View>(R.id.imgWhats).performClick()
        // With no handler registered for the chat link, the tap falls back to the store page.
        assertEquals("market://details?id=com.whatsapp", shadowOf(a).nextStartedActivity.dataString)
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(a.packageManager).addActivityIfNotPresent(whatsapp)
        // An https VIEW filter on that activity makes the chat link resolvable, so the second tap
        // takes the other branch.
        shadowOf(a.packageManager).addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        a.findViewById<View>(R.id.imgWhats).performClick()
        val chat = shadowOf(a).nextStartedActivity
        // The chat intent is bound to the app's package and points at the api host.
        assertEquals("com.whatsapp" to "api.whatsapp.com", chat.`package` to chat.data!!.host)
    }
}
