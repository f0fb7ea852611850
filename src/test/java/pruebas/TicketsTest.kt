/*
 * Exercises the support ticket screens under Robolectric. It covers creating a ticket from the
 * list, viewing and replying to it, a closed ticket, a missing field, an unreachable backend, and
 * a ticket opened by its id alone. The Choreographer is paused, so the main looper advances only
 * through fotograma's 20 ms steps. Escena supplies the store, the signed-in rider and the wait
 * loop. Dialog and chat text is read back from views and compared with expected strings.
 */
package pruebas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import modelo.Ticket
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import tickets.crear_ticket.CrearTicket
import tickets.listado.ListadoTikets
import tickets.ver_ticket.VerTicket
import java.time.Duration
import java.util.Date

/** Support tickets (ListadoTikets, CrearTicket, VerTicket). */
@RunWith(RobolectricTestRunner::class)
class TicketsTest {
    @Before fun preparar() {
        Escena.preparar()
        ShadowChoreographer.setPaused(true) // frames only as the clock moves: SpotsDialog animates endlessly
        Escena.pasajero()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
    }

    private inline fun <reified T : Activity> abrir(extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(T::class.java, Intent(Escena.app, T::class.java).apply(extras)).setup().get()
    private fun fotograma() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    /**
     * One frame runs first so the RecyclerView has laid out its rows before they are listed.
     */
    private fun filas(rv: RecyclerView) = fotograma().let { (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.escribir(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)
    private fun Activity.tocar(id: Int) = findViewById<View>(id).performClick()
    /**
     * Null when no dialog has been shown or it has no lblTextoTicket, which makes this usable as a
     * wait condition.
     */
    private fun dialogo(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lblTextoTicket)?.text?.toString()
    /**
     * Waits until such a dialog exists and then returns its text, so a failed assertion shows the
     * text that was actually seen.
     */
    private fun esperarDialogo() = Escena.esperar { fotograma(); dialogo() != null }.let { dialogo() }
    /**
     * Each chat row becomes "message: sender", where the second view shows the rider's email or
     * Ejecutivo for any other address.
     */
    private fun mensajes(a: Activity) = filas(a.findViewById(R.id.recyclerView)).map { it.texto(R.id.textViewMessage) + ": " + it.texto(R.id.textViewTime) }

    /**
     * Full path: CrearTicket sends a subject and description, confirms with a dialog and finishes.
     * The list then shows one open ticket, and VerTicket shows the first message and adds a reply.
     */
    @Test fun creaUnTicketLoVeYLoResponde() {
        val lista = abrir<ListadoTikets>()
        lista.tocar(R.id.imgCrearTiket)
        val crear = Escena.siguiente(lista, CrearTicket::class.java).get()
        fotograma()
        crear.escribir(R.id.txtAsunto, "Cobro doble")
        crear.escribir(R.id.txtDescripcion, "Me cobraron dos veces")
        crear.tocar(R.id.btnEnviarTiket)
        assertEquals("Su solicitud ha sido enviada, en breve te daremos seguimiento", esperarDialogo())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAceptar).performClick()
        assertTrue(crear.isFinishing)

        val fila = filas(lista.findViewById(R.id.recyclerTickets)).single()
        // The label is # followed by eight uppercase hex characters, just as the id ABCD1234-1
        // shows as #ABCD1234 in the next test.
        assertTrue(fila.texto(R.id.lblTicket).matches(Regex("#[0-9A-F]{8}")))
        assertEquals(listOf("Cobro doble", "Abierto"), listOf(fila.texto(R.id.lblDescripcion), fila.texto(R.id.lblStatus)))
        fila.performClick()
        fotograma()
        val ver = Escena.siguiente(lista, VerTicket::class.java).get()
        fotograma()
        assertEquals("Cobro doble", ver.findViewById<TextView>(R.id.lblAsunto).text.toString())
        assertEquals(listOf("ana@correo.mx: Me cobraron dos veces"), mensajes(ver))
        // Whitespace-only text is not sent.
        ver.escribir(R.id.editTextMessage, "   ")
        ver.tocar(R.id.buttonSend) // ignored
        ver.escribir(R.id.editTextMessage, "¿Ya lo revisaron?")
        ver.tocar(R.id.buttonSend)
        fotograma()
        assertEquals(listOf("ana@correo.mx: Me cobraron dos veces", "ana@correo.mx: ¿Ya lo revisaron?"), mensajes(ver))
    }

    /**
     * Three cases in one test: a closed ticket read from the store, a send with no description,
     * and sends to a backend that does not answer.
     */
    @Test fun ticketCerradoFaltanCamposYServidorCaido() {
        // A closed ticket whose executive answer is stored before the rider's earlier message.
        fun msj(texto: String, email: String, t: Long) = mapOf("texto" to texto, "email" to email, "fecha_registro" to Date(t))
        Escena.db.collection("Tickets").document("ABCD1234-1").set(mapOf("asunto" to "Objeto olvidado", "status" to 1,
            "mensajes" to mapOf("m2" to msj("Lo tenemos", "soporte@zouny.mx", 2000), "m1" to msj("Olvidé mi bolsa", "ana@correo.mx", 1000))))
        val ticket = Ticket("Objeto olvidado", null, 1, "Pasajeros").apply { documentId = "ABCD1234-1"; fecha_registro = Date() }
        // The extras TicketClickListener gives VerTicket.
        val ver = abrir<VerTicket> { putExtra("ticket", ticket); putExtra("correo", "ana@correo.mx") }
        assertEquals(listOf("ana@correo.mx: Olvidé mi bolsa", "Ejecutivo: Lo tenemos"), mensajes(ver))
        // Status 1 shows as Cerrado, and the send bar below is hidden.
        assertEquals(listOf("#ABCD1234", "Cerrado"), listOf(R.id.lblTicket, R.id.lblStatus).map { ver.window.decorView.texto(it) })
        assertEquals(View.GONE, ver.findViewById<View>(R.id.linearEnviarMensaje).visibility)

        val crear = abrir<CrearTicket>()
        fotograma()
        crear.escribir(R.id.txtAsunto, "Sin descripción")
        crear.tocar(R.id.btnEnviarTiket)
        fotograma()
        // With the description empty, nothing is sent and no dialog appears.
        assertNull(ShadowDialog.getLatestDialog())
        System.setProperty("ws.backend.url", "http://127.0.0.1:9/") // the backend does not answer
        crear.escribir(R.id.txtDescripcion, "Detalle")
        crear.tocar(R.id.btnEnviarTiket)
        assertEquals("Ocurrió un error. Favor de intentarlo más tarde", esperarDialogo())
        // Only the seeded ticket exists, so the failed send left no Tickets document.
        assertEquals(1, Escena.db.collection("Tickets").get().result.size())
        // Left while the request is on its way: its answer shows nothing over the closed screen.
        val otro = abrir<CrearTicket>()
        fotograma()
        otro.escribir(R.id.txtAsunto, "Otro")
        otro.escribir(R.id.txtDescripcion, "Detalle")
        otro.tocar(R.id.btnEnviarTiket)
        // The wait dialog shown on send is kept so the test can check that it closes after the
        // back press.
        val espera = ShadowDialog.getLatestDialog()
        otro.tocar(R.id.imbBack)
        assertTrue(Escena.esperar { fotograma(); !espera.isShowing })
        // No ticket-result dialog appears over the closed screen.
        assertNull(dialogo())
    }

    /**
     * VerTicket gets only the tiketId extra, so it must load the ticket itself. A tap made before
     * loading finishes must not lose the typed text.
     */
    @Test fun ticketAbiertoPorSuId() {
        Escena.db.collection("Tickets").document("ABCD1234-1").set(mapOf("asunto" to "Cobro doble", "status" to 0,
            "mensajes" to mapOf("m1" to mapOf("texto" to "Me cobraron dos veces", "email" to "ana@correo.mx", "fecha_registro" to Date(1000)))))
        val ver = abrir<VerTicket> { putExtra("tiketId", "ABCD1234-1") }
        // A send before the rider and the ticket have loaded waits: the text stays for the next tap.
        ver.escribir(R.id.editTextMessage, "¿Ya lo revisaron?")
        ver.tocar(R.id.buttonSend)
        fotograma()
        assertEquals("Cobro doble", ver.findViewById<TextView>(R.id.lblAsunto).text.toString())
        // The second tap sends the text that stayed in the field.
        ver.tocar(R.id.buttonSend)
        fotograma()
        assertEquals(listOf("ana@correo.mx: Me cobraron dos veces", "ana@correo.mx: ¿Ya lo revisaron?"), mensajes(ver))
    }
}
