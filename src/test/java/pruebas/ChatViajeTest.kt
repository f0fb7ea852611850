package pruebas

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import chatViaje.ChatViaje
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.SetOptions
import mx.valrofen.appzounyrider.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Chat with the driver during the trip, and the unread count on the map. */
@RunWith(RobolectricTestRunner::class)
class ChatViajeTest {
    @Before fun preparar() = prepararViaje()

    @Test fun elPasajeroChateaConElConductor() {
        val cajon = entrarConViaje()
        // stored newest first: the screen orders them by time
        mensaje("B2", "c1", "Luis", "Voy en camino", Date(2_000_000))
        // The rider's own message is already read; only the driver's unread message counts.
        mensaje("A1", FirebaseAuth.getInstance().currentUser!!.uid, "Ana", "Hola", Date(1_000_000), true)
        aceptar(cajon, 40.0)
        val contador = cajon.findViewById<android.widget.TextView>(R.id.lblCountNoLeidasNotif)
        // The counter shows only the driver's one unread message.
        assertTrue(Escena.esperar { contador.visibility == View.VISIBLE && texto(contador) == "1" })

        cajon.findViewById<View>(R.id.btnChat).performClick()
        val pantalla = Escena.siguiente(cajon, ChatViaje::class.java)
        val lista = pantalla.get().findViewById<RecyclerView>(R.id.recyclerView)
        // The driver's row ends in a space because its read label is empty.
        assertTrue(Escena.esperar { filas(lista) == listOf("Tú Hola Leído", "Luis Voy en camino ") })
        // bound again after the other row's type was asked last (as a decoration may): still her own
        val propia = lista.findViewHolderForAdapterPosition(0)!!
        // getItemViewType for another row is asked just before the bind, so the bind must not
        // depend on the last type asked.
        lista.adapter!!.run { getItemViewType(1); bindViewHolder(propia, 0) }
        assertEquals("Tú", texto(propia.itemView.findViewById(R.id.textViewMessage)))
        // the open chat marks the driver's message read: the map hides the count
        assertTrue(Escena.esperar { contador.visibility == View.GONE })
        pantalla.get().findViewById<EditText>(R.id.editTextMessage).setText("Ya salgo")
        pantalla.get().findViewById<View>(R.id.buttonSend).performClick()
        assertTrue(Escena.esperar { filas(lista).lastOrNull() == "Tú Ya salgo No Leído" })
        // The Chat document holds one field per message id: two stored, one sent.
        assertEquals(3, chat().get().result.data!!.size)

        // back on the map a new message counts; once the trip ends the counter is stopped (detener)
        pantalla.pause().stop().destroy()
        mensaje("C3", "c1", "Luis", "Llegué", Date())
        assertTrue(Escena.esperar { contador.visibility == View.VISIBLE && texto(contador) == "1" })
        viaje("v1").update("status", "Fin Viaje")
        assertTrue(Escena.esperar { contador.visibility == View.GONE })
        mensaje("D4", "c1", "Luis", "¿Sigues ahí?", Date())
        // Gives any listener still attached two seconds to raise the counter.
        Escena.esperar(2)
        assertEquals(View.GONE, contador.visibility)
    }

    private fun chat() = viaje("v1").collection("Chat").document("Chat")
    /**
     * Merge adds each message as its own field and keeps the ones already there.
     */
    private fun mensaje(id: String, quien: String, nombre: String, texto: String, fecha: Date, leido: Boolean = false) =
        chat().set(mapOf(id to mapOf("fechaRegistro" to fecha, "idUsuario" to quien, "mando" to "Conductor", "nombre" to nombre,
            "texto" to texto, "leido" to leido)), SetOptions.merge())

    /** The rows the chat shows: who, text and read state. */
    private fun filas(lista: RecyclerView): List<String> {
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        lista.layout(0, 0, 480, 2000)
        // Labels with no text add nothing; joining them still leaves the separators.
        return (0 until lista.childCount).map { lista.getChildAt(it) as ViewGroup }
            .map { f -> listOf(R.id.textViewMessage, R.id.textViewTime, R.id.lblLeido).joinToString(" ") { texto(f.findViewById(it)) ?: "" } }
    }
}
