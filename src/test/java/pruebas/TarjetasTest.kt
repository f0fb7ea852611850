/*
 * Drives the rider's card screens under Robolectric, using the store and sign-in that Escena
 * provides. It checks what each screen shows, what it writes under Pasajeros/uid/Tarjetas and
 * which EventBusMessage codes it posts. Tests seed cards with indice, open the activities, and
 * move the main looper forward in 20 ms steps with fotograma, because preparar pauses the
 * Choreographer. Eventos records every post in order, so a test can compare sequences of codes.
 * The optional HttpServer gateway stands in for the payment service by pointing the ws.pagos.url
 * property at a local port, and soltar undoes all of this after each test.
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
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import garveria.FormasPago
import garveria.nueva_tarjeta.NuevaTarjeta
import garveria.tarjeta_predeterminada.EstablecerTarjetaPredeterminada
import modelo.EventBusMessage
import mx.valrofen.appzounyrider.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration

/** The rider's payment cards (FormasPago, NuevaTarjeta, EstablecerTarjetaPredeterminada). */
@RunWith(RobolectricTestRunner::class)
class TarjetasTest {
    /**
     * Subscribed to the default EventBus for the whole test, it appends each EventBusMessage in
     * post order. Tests clear the list when they only want the posts that come after that point.
     */
    class Eventos { val recibidos = mutableListOf<EventBusMessage>(); @Subscribe fun on(e: EventBusMessage) { recibidos += e } }
    private val eventos = Eventos()
    private lateinit var uid: String

    /**
     * Escena.preparar runs before anything touches Escena.db or FirebaseAuth. The subscriber is
     * registered before any activity opens, so no early post is missed.
     */
    @Before fun preparar() {
        Escena.preparar()
        // Frames only as the clock moves (fotograma): SpotsDialog's endless animation would keep idle() running.
        ShadowChoreographer.setPaused(true)
        EventBus.getDefault().register(eventos)
        // The uid builds every Tarjetas path, and the extra address is what NuevaTarjeta later
        // shows in txtDireccion.
        uid = Escena.pasajero(extra = mapOf("direccion" to "Av. Juárez 10"))
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
    }

    /**
     * gateway stays null unless a test called gatewayQueResponde, hence the safe call. Removing
     * sticky events keeps one test's posts from reaching subscribers in the next.
     */
    @After fun soltar() { EventBus.getDefault().unregister(eventos); EventBus.getDefault().removeAllStickyEvents(); gateway?.stop(0) }

    /** A gateway of the test's own that gives every call [codigo] and [cuerpo], keeping the last form sent to it. */
    private var gateway: HttpServer? = null
    private var enviado = ""
    private fun gatewayQueResponde(codigo: Int, cuerpo: String) {
        // Port 0 lets the OS choose a free port, which is read back from address.port. Each call
        // starts a new server and replaces gateway.
        gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        gateway!!.createContext("/") { ex ->
            enviado = ex.requestBody.readBytes().decodeToString()
            // The declared length is the string's char count, which matches the byte count for the
            // ASCII JSON bodies used here.
            ex.sendResponseHeaders(codigo, cuerpo.length.toLong()); ex.responseBody.use { it.write(cuerpo.toByteArray()) }
        }
        // The test relies on the next payment request from the screen going to this server's base
        // URL.
        System.setProperty("ws.pagos.url", "http://127.0.0.1:${gateway!!.address.port}/")
    }

    private fun codigos() = eventos.recibidos.map { it.codigoApp }
    /**
     * The collection that the card screens write to; tests read it back to see what was saved,
     * switched or deleted.
     */
    private fun tarjetas() = Escena.db.collection("Pasajeros").document(uid).collection("Tarjetas")

    /** Saved cards and their entries in Indices/Tarjetas (which the server side keeps from Tarjetas). */
    private fun indice(vararg t: Triple<String, String, String>, predeterminada: String = "A") {
        // Each (id, numero, brand) triple becomes one entry with a fixed expiry of 8/29 and token
        // tok_id. Only the id equal to predeterminada gets predeterminado true, and the same map
        // is also written as Tarjetas/id. For example, Triple("A","1234","Visa") gives card A as
        // the default.
        val entradas = t.associate { (id, numero, brand) ->
            id to mapOf("tarjeta" to numero, "mes" to 8, "anio" to 29, "brand" to brand, "tokenBeldalia" to "tok_$id",
                "id_tarjeta" to id, "predeterminado" to (id == predeterminada)).also { tarjetas().document(id).set(it) }
        }
        // set replaces the whole index document, so indice() with no triples leaves an empty
        // index, and the list is then expected to show no rows.
        Escena.db.collection("Pasajeros").document(uid).collection("Indices").document("Tarjetas").set(entradas)
    }

    /** 20 ms pass: the frame (layout, animations) runs, then what the looper holds. */
    private inline fun <reified T : Activity> abrir(extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(T::class.java, Intent(Escena.app, T::class.java).apply(extras)).setup().get()
    private fun fotograma() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    /**
     * Each check is preceded by one frame, so the condition can change even though the clock stays
     * paused.
     */
    private fun esperar(hecho: () -> Boolean) = Escena.esperar { fotograma(); hecho() }
    /**
     * RecyclerView lays out children only on a frame, so one frame runs first. The result is the
     * attached child views in screen order, which includes any expanded detail rows.
     */
    private fun filas(rv: RecyclerView) = fotograma().let { (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.campo(id: Int) = findViewById<EditText>(id)

    /**
     * Fills every form field, always with postal code 06000. Typing the number one character at a
     * time lets per-keystroke formatting turn 4111111111111111 into 4111-1111-1111-1111.
     */
    private fun llenar(a: Activity, numero: String, mes: String, anio: String, ccv: String) {
        a.campo(R.id.txtNumeroTarjeta).run { setText(""); numero.forEach { append(it.toString()) } } // typed digit by digit
        a.campo(R.id.txtMes).setText(mes)
        a.campo(R.id.txtAnio).setText(anio)
        a.campo(R.id.txtCCV).setText(ccv)
        a.campo(R.id.txtCP).setText("06000")
    }

    /**
     * One walk through FormasPago. The default card row shows its default mark, and its detail row
     * sets the default and deletes the card, posting codes 13, 12 and 19 in that order.
     * NuevaTarjeta then saves a new card, posting 12 and then 13.
     */
    @Test fun formasDePagoListaBorraPredeterminaYAgrega() {
        indice(Triple("A", "1234", "Visa"))
        // Only created, not started, so btnTarjeta is tried while the card list is still empty.
        val creada = Robolectric.buildActivity(FormasPago::class.java, Intent(Escena.app, FormasPago::class.java)).create()
        val formas = creada.get()
        formas.findViewById<View>(R.id.btnTarjeta).performClick() // before the cards have arrived: nothing opens yet
        assertNull(shadowOf(formas).nextStartedActivity)
        creada.start().postCreate(null).resume().visible()
        val rv = formas.findViewById<RecyclerView>(R.id.recycler_view)
        // single() also asserts that exactly one row is shown before expanding.
        val grupo = filas(rv).single()
        assertEquals(listOf("Visa", "1234"), listOf(grupo.texto(R.id.lblTarjeta), grupo.texto(R.id.lblNumero)))
        assertEquals(View.VISIBLE, grupo.findViewById<View>(R.id.imgTarjetaPredeterminada).visibility)

        grupo.performClick() // expands
        // Expanding inserts the detail row after its group, so index 1 is card A's detail, with
        // mes 8 and anio 29 shown as 8/29.
        val detalle = filas(rv)[1]
        assertEquals("8/29", detalle.texto(R.id.lblValidoHasta))
        detalle.findViewById<View>(R.id.lblEsablecerPredeterminada).performClick()
        fotograma()
        // single also checks that code 13 was posted once, carrying the card number.
        assertEquals("1234", eventos.recibidos.single { it.codigoApp == 13 }.noTarjeta)
        detalle.findViewById<View>(R.id.lblEliminarTarjeta).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnEliminar).performClick()
        fotograma()
        // Read straight from the store: confirming the dialog removed Tarjetas/A.
        assertFalse(tarjetas().document("A").get().result.exists())
        assertEquals(listOf(13, 12, 19), codigos())
        // The test rewrites the index itself, standing in for the server side, and the list then
        // empties.
        indice()
        assertTrue(filas(rv).isEmpty())

        formas.findViewById<View>(R.id.btnTarjeta).performClick()
        val nueva = Escena.siguiente(formas, NuevaTarjeta::class.java).get()
        // The email field filling in is taken as the sign that the rider's profile has loaded,
        // before name and address are read.
        esperar { nueva.campo(R.id.txtCorreo).text.isNotEmpty() }
        assertEquals(listOf("Ana López", "Av. Juárez 10"), listOf(nueva.campo(R.id.txtNombre).text.toString(), nueva.campo(R.id.txtDireccion).text.toString()))
        llenar(nueva, "4111111111111111", "12", "30", "123")
        assertEquals("4111-1111-1111-1111", nueva.campo(R.id.txtNumeroTarjeta).text.toString())
        // Earlier codes are dropped so only the save's posts are compared.
        eventos.recibidos.clear()
        nueva.findViewById<View>(R.id.btnTarjeta).performClick()
        assertTrue(esperar { nueva.isFinishing })
        // The stored card keeps only the last four digits, the brand Visa, the default flag, and a
        // token that starts with tok_.
        val guardada = tarjetas().get().result.documents.single()
        assertEquals(listOf("1111", "Visa", true, "tok_"), listOf(guardada.getString("tarjeta"), guardada.getString("brand"),
            guardada.getBoolean("predeterminado"), guardada.getString("tokenBeldalia")!!.take(4)))
        assertEquals(listOf(12, 13), codigos())
    }

    /**
     * Both EstablecerTarjetaPredeterminada and FormasPago switch the default card, and a write
     * that the store refuses posts nothing.
     */
    @Test fun laTarjetaTocadaEnElMapaQuedaPredeterminada() {
        indice(Triple("A", "9876", "Visa"), Triple("B", "1234", "MasterCard"))
        // The Intent MapaPasajero builds from its payment label.
        val pantalla = abrir<EstablecerTarjetaPredeterminada>()
        val rv = pantalla.findViewById<RecyclerView>(R.id.recyclerMetodosPago)
        val fila = filas(rv).single { it.texto(R.id.lblNumero) == "1234" }
        // The label shows a spaced brand name with a trailing space, while the event below carries
        // the stored brand MasterCard unchanged.
        assertEquals("Master Card ", fila.texto(R.id.lblTarjeta))
        fila.performClick()
        fotograma()
        // A lambda, so each call rereads A and B from the store and returns their predeterminado
        // flags in that order.
        val predeterminadas = { listOf("A", "B").map { tarjetas().document(it).get().result.getBoolean("predeterminado") } }
        assertEquals(listOf(false, true), predeterminadas()) // the old default is one no more
        // Exactly one post: code 13 carrying B's number, brand and token.
        val e = eventos.recibidos.single()
        assertEquals(listOf(13, "1234", "MasterCard", "tok_B"), listOf(e.codigoApp, e.noTarjeta, e.brand, e.tokenBeldalia))

        // The same from the cards screen, once the index shows B as the default.
        indice(Triple("A", "9876", "Visa"), Triple("B", "1234", "MasterCard"), predeterminada = "B")
        val formas = abrir<FormasPago>()
        val lista = formas.findViewById<RecyclerView>(R.id.recycler_view)
        fotograma()
        filas(lista).single { it.texto(R.id.lblNumero) == "9876" }.performClick() // expands
        // After expanding, only the detail row contains lblEsablecerPredeterminada, so the filter
        // finds the detail of 9876, card A.
        filas(lista).single { it.findViewById<View>(R.id.lblEsablecerPredeterminada) != null }.findViewById<View>(R.id.lblEsablecerPredeterminada).performClick()
        fotograma()
        assertEquals(listOf(true, false), predeterminadas())

        // A choice the rules refuse to save is not posted as made.
        FirebaseFirestore.denyForTests("Pasajeros/$uid/Tarjetas")
        eventos.recibidos.clear()
        filas(rv).single { it.texto(R.id.lblNumero) == "1234" }.performClick()
        fotograma()
        // No code 13 arrives, so the post depends on the write succeeding.
        assertTrue(eventos.recibidos.isEmpty())
    }

    /**
     * Checks field validation first, then payment-service failures. No card may be saved and the
     * screen must stay open.
     */
    @Test fun nuevaTarjetaRechazaDatosYErroresDelGateway() {
        val nueva = abrir<NuevaTarjeta> { putExtra("tarjetas", 1) }
        fotograma()
        // Clearing the name after the first frame makes it fail as a required field, while
        // txtCorreo is expected to carry no error.
        nueva.campo(R.id.txtNombre).setText("")
        // Each value is invalid on purpose: a 5-digit number, month 13, an empty year and a
        // 2-digit CCV. The expected messages follow the order of the errores list.
        llenar(nueva, "41111", "13", "", "12")
        nueva.findViewById<View>(R.id.btnTarjeta).performClick()
        val errores = listOf(R.id.txtNumeroTarjeta, R.id.txtCCV, R.id.txtMes, R.id.txtAnio, R.id.txtNombre, R.id.txtCorreo)
        assertEquals(listOf("Tarjeta Incorrecta", "CCV Incorrecto", "Mes Incorrecto", "Año Incorrecto", "Campo necesario", null),
            errores.map { nueva.campo(it).error?.toString() })

        nueva.campo(R.id.txtNombre).setText("Ana López")
        // Numbers the gateway refuses: a bad check digit, then a brand it does not know.
        for (numero in listOf("4111111111111112", "6011111111111117")) {
            llenar(nueva, numero, "12", "30", "123")
            nueva.findViewById<View>(R.id.btnTarjeta).performClick()
            // Waits for an error dialog that has lblError. reset clears Robolectric's dialog
            // records, so the next round cannot find this dialog.
            assertTrue(esperar { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lblError) != null })
            assertEquals("Error al registrar tarjeta", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lblError).text.toString())
            ShadowDialog.reset()
        }
        // These rounds reached the gateway, so every field has passed validation and lost its
        // error mark.
        assertEquals(List(errores.size) { null }, errores.map { nueva.campo(it).error }) // valid fields show no error mark

        // A gateway that fails, answers without the card's type, or can't be reached: the wait closes, the error shows.
        for ((codigo, cuerpo) in listOf(500 to "{}", 200 to """{"id":"card_1","token":"tok_1","isResult":true}""", 0 to "")) {
            gatewayQueResponde(codigo, cuerpo)
            if (codigo == 0) gateway!!.stop(0)
            llenar(nueva, "4111111111111111", "12", "30", "012")
            nueva.findViewById<View>(R.id.btnTarjeta).performClick()
            assertTrue(esperar { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.lblError) != null })
            // Only the error dialog is still showing, so the wait dialog was closed on each
            // failure path.
            assertEquals(listOf(ShadowDialog.getLatestDialog()), ShadowDialog.getShownDialogs().filter { it.isShowing })
            ShadowDialog.reset()
        }
        // enviado holds the body from the last server that answered, since the stopped one records
        // nothing. The message argument prints that body if the check fails.
        assertTrue(enviado, "cvv=012" in enviado.split("&")) // the security code is sent as typed
        assertFalse(nueva.isFinishing)
        assertTrue(tarjetas().get().result.isEmpty)
    }
}
