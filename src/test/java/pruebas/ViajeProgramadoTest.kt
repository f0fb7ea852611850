/*
 * Robolectric tests that walk the passenger app through three flows: scheduling a trip from the
 * map, listing, opening and cancelling scheduled trips, and a login launched for a scheduled trip
 * that ends in a driver search. Each test starts from Escena.preparar, registers a passenger and
 * seeds Firestore documents through Escena, then checks the views, dialogs, Escena.db and
 * BackendServer. abrirCajon signs the passenger in before it builds the drawer activity.
 * cancelarV1 builds on abrirCajon to reach V1's cancel question, which two tests answer in
 * different ways. GeocoderDePrueba answers reverse geocoding for the whole class.
 */
package pruebas

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import fenrador.lista_viajes.ListaViajesProgramados
import fenrador.solicitud.SolicitudViajeProgramado
import login.Login
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import origen_destino.BuscarOrigenDestino
import renrivel.BuscarConductor
import servers.BackendServer
import java.util.Calendar
import java.util.Locale

/** Schedule a trip from the map; list, detail and cancel scheduled trips, and a launch that searches a driver for one. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ViajeProgramadoTest.GeocoderDePrueba::class])
class ViajeProgramadoTest {
    @Before fun preparar() {
        Escena.preparar()
    }

    /**
     * Registers a passenger with a token field, signs in, and builds the drawer through its full
     * lifecycle, returning the uid with the activity. Signing in first means FirebaseAuth already
     * has a current user when the drawer is created.
     */
    private fun abrirCajon(): Pair<String, CajonActivity> {
        val uid = Escena.pasajero(extra = mapOf("token" to "tok-1"))
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
        Escena.idle()
        return uid to Robolectric.buildActivity(CajonActivity::class.java).setup().get().also { Escena.idle() }
    }

    private fun t(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun t(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()
    /**
     * Flattens a view tree depth-first, each parent before its children, so callers can search
     * every descendant, including views that are not shown.
     */
    private fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()
    /**
     * Sends a down at (x0, y) and an up at (x1, y) 300 ms later. When x1 differs from x0 this is a
     * horizontal swipe, which deslizar relies on.
     */
    private fun toque(v: View, x0: Float, y: Float, x1: Float = x0) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y, 0))
        Escena.idle()
    }

    /** A finger on [dia] of the date dialog's calendar. */
    private fun tocarDia(calendario: CalendarView, dia: Calendar) {
        // Setting date moves the calendar to that day's month before its month pages are searched.
        calendario.date = dia.timeInMillis
        Escena.idle()
        // Month pages are internal SimpleMonthView instances, and the pager can hold more than
        // one. Reading mMonth by reflection picks the shown page for the wanted month.
        val mes = vistas(calendario).first { it.javaClass.simpleName == "SimpleMonthView" && it.isShown &&
            it.javaClass.getDeclaredField("mMonth").apply { isAccessible = true }.getInt(it) == dia.get(Calendar.MONTH) }
        val r = Rect()
        // getBoundsForDay fills r with the day cell's rectangle. Tapping its centre selects the
        // day through the view's own touch handling, as a finger would.
        mes.javaClass.getDeclaredMethod("getBoundsForDay", Int::class.java, Rect::class.java).apply { isAccessible = true }.invoke(mes, dia.get(Calendar.DAY_OF_MONTH), r)
        toque(mes, r.exactCenterX(), r.exactCenterY())
    }

    @Test fun programaViajeDesdeElMapa() {
        val (uid, cajon) = abrirCajon()
        val raiz = cajon.window.decorView
        // Registers one place result. The query "soumaya" below should find it, giving exactly one
        // row.
        Places.registerForTests("p1", "Museo Soumaya", "Museo Soumaya, Blvd. Cervantes 303", LatLng(19.4406, -99.2047))
        cajon.findViewById<View>(R.id.lblDestino).performClick()
        val busqueda = Escena.siguiente(cajon, BuscarOrigenDestino::class.java).get()
        busqueda.findViewById<EditText>(R.id.place_search).setText("soumaya")
        val lugares = busqueda.findViewById<RecyclerView>(R.id.places_recycler_view)
        assertTrue(Escena.esperar { lugares.adapter!!.itemCount == 1 })
        // RecyclerView makes view holders only after measure and layout. Without these calls,
        // findViewHolderForAdapterPosition returns null.
        lugares.measure(0, 0); lugares.layout(0, 0, 480, 800)
        lugares.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The search result reaches the drawer asynchronously, so both labels are awaited before
        // the marker button is pressed.
        assertTrue(Escena.esperar { t(raiz, R.id.btnMarker) == "Aceptar" && t(raiz, R.id.lblTiempoConductor).startsWith("Llegada") })
        cajon.findViewById<View>(R.id.btnMarker).performClick()
        assertTrue(Escena.esperar { t(raiz, R.id.lblTotal).startsWith("$ ") })
        // The shown fare, for example "$ 87.5" giving 87.5, is kept to compare with the
        // costoAproximado stored on the trip.
        val monto = t(raiz, R.id.lblTotal).removePrefix("$ ").toDouble()

        cajon.findViewById<View>(R.id.lblProgramarZouny).performClick()
        val solicitud = Escena.siguiente(cajon, SolicitudViajeProgramado::class.java).get()
        val pantalla = solicitud.window.decorView
        val registrar = solicitud.findViewById<Button>(R.id.btnRegistrarViaje)
        assertFalse(registrar.isEnabled)
        // The hour first, then the date: the date keeps the hour.
        solicitud.findViewById<View>(R.id.lblHoraProgramada).performClick()
        val dHora = ShadowDialog.getLatestDialog()
        // Positions 14 and 1 give 14:05, as the assert below checks. So the hour list starts at 0,
        // and the minute list has 05 at position 1.
        dHora.findViewById<Spinner>(R.id.spinnerHora).setSelection(14)
        dHora.findViewById<Spinner>(R.id.spinnerMinuto).setSelection(1)
        Escena.idle()
        dHora.findViewById<View>(R.id.btnSeleccionar).performClick()
        assertEquals("14:05", t(pantalla, R.id.lblHoraProgramada))
        assertFalse(registrar.isEnabled) // no date yet
        solicitud.findViewById<View>(R.id.lblFechaProgramada).performClick()
        val dFecha = ShadowDialog.getLatestDialog()
        val calendario = dFecha.findViewById<CalendarView>(R.id.calendarView)
        // The picker allows a 30-day span: maxDate minus minDate in milliseconds, divided by
        // 86,400,000 ms per day.
        assertEquals(30.0, (calendario.maxDate - calendario.minDate) / 86_400_000.0, 0.001)
        // Tomorrow lies inside that span, so tomorrow at 14:05 is always in the future.
        val dia = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        tocarDia(calendario, dia)
        dFecha.findViewById<View>(R.id.btnSeleccionar).performClick()
        // Month names come from HistorialTest.MESES, indexed by Calendar.MONTH, where 0 is
        // January.
        val fecha = "${dia.get(Calendar.DAY_OF_MONTH)} de ${HistorialTest.MESES[dia.get(Calendar.MONTH)]} de ${dia.get(Calendar.YEAR)}"
        assertEquals("$fecha ", t(pantalla, R.id.lblFechaProgramada))
        assertTrue(registrar.isEnabled)

        registrar.performClick()
        // Waits until a new dialog, the ticket shown after saving, replaces the date dialog as the
        // latest one.
        assertTrue(Escena.esperar { ShadowDialog.getLatestDialog() !== dFecha })
        assertEquals("Viaje programado para el  $fecha  a las 14:05", t(ShadowDialog.getLatestDialog(), R.id.lblTextoTicket))
        // single() also asserts that registering created exactly one trip document.
        val viaje = Escena.db.collection("Viajes").get().result.documents.single()
        // The expected instant is the chosen day at 14:05:00.000 local time. Only whole seconds
        // are compared.
        dia.apply { set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 5); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(Timestamp(dia.time).seconds, (viaje.get("fechaProgramada") as Timestamp).seconds)
        assertEquals(listOf(true, "I", uid, GeoPoint(19.4406, -99.2047)), listOf("esProgramado",
            "generoConductor", "pasajeroID", "coordenadasDestinoPasajero").map { viaje.get(it) })
        assertEquals("Museo Soumaya, Blvd. Cervantes 303", viaje.getString("destinoPasajero"))
        assertEquals(monto, viaje.getDouble("costoAproximado")!!, 0.001)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAceptar).performClick()
        assertTrue(solicitud.isFinishing)
    }

    /**
     * Builds one index entry: the trip id paired with its fields. Only the time, status and
     * eraProgramado vary. Every entry has origin 19.43,-99.13, destination 19.44,-99.14 and cost
     * 95.5.
     */
    private fun programado(id: String, cuando: Calendar, status: String = "Solicitud", era: Boolean = false) = id to hashMapOf<String, Any>(
        "id_viaje" to id, "fechaProgramada" to Timestamp(cuando.time), "status" to status, "eraProgramado" to era,
        "ubicacionCalle" to "Reforma", "destinoCalle" to "Insurgentes $id", "costoAproximado" to 95.5, "generoConductor" to "M",
        "coordenadasOrigenPasajero" to GeoPoint(19.43, -99.13), "coordenadasDestinoPasajero" to GeoPoint(19.44, -99.14))

    /** The drawer's "Viajes programados" over five trips, of which V1 and V2 are to come; V1's detail, then its cancel question. */
    private fun cancelarV1(): Pair<Dialog, Dialog> {
        val (uid, cajon) = abrirCajon()
        val mapas = Escena.centrosDeMapa()
        // Using next year keeps V1's fixed day and 14:07 time in the future on any run.
        val anio = Calendar.getInstance().get(Calendar.YEAR) + 1
        fun en(dias: Int) = Calendar.getInstance().apply { add(Calendar.DATE, dias) }
        // All five entries share one index document. Of them, only V1 and V2 are expected in the
        // list: V3 was yesterday, V4 is cancelled, and V5 has eraProgramado set.
        Escena.db.collection("Pasajeros").document(uid).collection("ViajesProgramados_Indices").document("2021").set(mapOf(
            programado("V1", Calendar.getInstance().apply { clear(); set(anio, Calendar.MARCH, 5, 14, 7) }), programado("V2", en(2)),
            programado("V3", en(-1)), programado("V4", en(3), status = "Cancelado"), programado("V5", en(4), era = true)))
        // Cancelling works on Viajes/V1, so that document must exist beside the index entry.
        Escena.db.collection("Viajes").document("V1").set(mapOf("status" to "Solicitud", "esProgramado" to true))
        val menu = cajon.findViewById<RecyclerView>(R.id.listaCajon)
        menu.measure(0, 0); menu.layout(0, 0, 480, 2000)
        // Drawer row 3 opens the scheduled-trips list. The 2000 px layout makes sure that row has
        // a holder.
        menu.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val lista = Escena.siguiente(cajon, ListaViajesProgramados::class.java).get()
        Escena.idle()
        val filas = lista.findViewById<RecyclerView>(R.id.recyclerVaiajeProgramado)
        filas.measure(0, 0); filas.layout(0, 0, 480, 2000)
        // 14:07 shows as 2:07 PM in 12-hour form, and the label ends with a space.
        val fecha = "5 de Marzo de $anio a las 2:07 PM "
        assertEquals(2, filas.adapter!!.itemCount)
        assertEquals(listOf(fecha, "Reforma a Insurgentes V2"), listOf(t(filas.getChildAt(0), R.id.lblFechaPogramada), t(filas.getChildAt(1), R.id.lblOrigenDestino)))
        filas.getChildAt(0).performClick()
        val detalle = ShadowDialog.getLatestDialog()
        assertEquals(listOf(fecha, "Insurgentes V1", "$95.5"), listOf(R.id.lblFechaProgramada, R.id.lblDestino, R.id.lblCostoAprox).map { t(detalle, it) })
        // Halfway means (19.43 + 19.44) / 2 = 19.435 and (-99.13 - 99.14) / 2 = -99.135, written
        // to four decimals.
        assertEquals(listOf("19.4350,-99.1350"), mapas) // the map is centred halfway between origin and destination
        detalle.findViewById<View>(R.id.imgCancelar).performClick()
        Escena.idle()
        val pregunta = ShadowDialog.getLatestDialog()
        assertEquals("$fecha?", t(pregunta, R.id.lblDia))
        return detalle to pregunta
    }

    /**
     * Swipes btnCancelar from x = 5 to the given fraction of its width. For example, 0.9 on a 200
     * px button ends at 180 px.
     */
    private fun deslizar(d: Dialog, hasta: Float) = d.findViewById<View>(R.id.btnCancelar).let { toque(it, 5f, 5f, hasta * it.width) }
    /**
     * Reads V1 afresh on each call, so every check sees the current stored state.
     */
    private fun v1() = Escena.db.collection("Viajes").document("V1").get().result

    @Test fun listaDetalleYCancelacion() {
        val (detalle, pregunta) = cancelarV1()
        deslizar(pregunta, 0.9f)
        // A confirmed swipe records the new status, who cancelled, and a cancellation time.
        assertEquals(listOf("Cancelado", "Pasajero", true), listOf(v1().get("status"), v1().get("cancelo"), v1().get("horaCancelacion") is Timestamp))
        assertFalse(pregunta.isShowing || detalle.isShowing)
    }

    @Test fun salirYViajeSinDocumento() {
        val (detalle, pregunta) = cancelarV1()
        pregunta.findViewById<View>(R.id.lblSalir).performClick()
        // lblSalir closes only the question. The detail stays open and the trip is unchanged.
        assertTrue(!pregunta.isShowing && detalle.isShowing && v1().getString("status") == "Solicitud")
        // With the trip document gone the update fails: nothing is created and both dialogs stay.
        Escena.db.collection("Viajes").document("V1").delete()
        detalle.findViewById<View>(R.id.imgCancelar).performClick()
        Escena.idle()
        // A fresh question dialog, since the first one was dismissed.
        val otra = ShadowDialog.getLatestDialog()
        deslizar(otra, 0.9f)
        assertTrue(otra.isShowing && detalle.isShowing && !v1().exists())
    }

    @Test fun loginConViajeProgramadoBuscaConductor() {
        val uid = Escena.pasajero()
        Escena.db.collection("Viajes").document("VP").set(mapOf("status" to "Solicitud", "esProgramado" to true, "pasajeroID" to uid,
            "ubicacionPasajero" to "Av. Reforma 10", "coordenadasOrigenPasajero" to GeoPoint(19.4326, -99.1332)))
        // One active driver, C1, is about 1 km from the origin (0.0074° north, 0.0068° west). The
        // offer checked below must go to C1.
        Escena.db.collection("Configuraciones").document("configuraciones").set(mapOf("segundosBusquedaConductor" to 60.0, "segundosEsperaViaje" to 20L))
        Escena.db.collection("ConductoresActivos").document("C1").set(mapOf("l" to GeoPoint(19.44, -99.14)))
        // The idViajeProgramado extra makes Login carry trip VP. After sign-in, the app must open
        // the drawer and then a driver search flagged esProgramado.
        val login = Robolectric.buildActivity(Login::class.java, Intent(Escena.app, Login::class.java).putExtra("idViajeProgramado", "VP")).setup().get()
        login.findViewById<EditText>(R.id.txtCorreo).setText("ana@correo.mx")
        login.findViewById<EditText>(R.id.txtPassword).setText("secreta1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(Escena.esperar { shadowOf(login).peekNextStartedActivity() != null })
        val cajon = Escena.siguiente(login, CajonActivity::class.java).get()
        val busqueda = Escena.siguiente(cajon, BuscarConductor::class.java)
        assertTrue(busqueda.intent.getBooleanExtra("esProgramado", false))
        // Waits until BackendServer has recorded an offer. single() then checks that there is
        // exactly one, for VP, this passenger and C1.
        assertTrue(Escena.esperar { BackendServer.ofertas().isNotEmpty() })
        BackendServer.ofertas().single().run { assertEquals(listOf("VP", uid, "C1"), listOf(idViaje, pasajeroId, conductorId)) }
        assertEquals("Av. Reforma 10", t(busqueda.get().window.decorView, R.id.lblUbicacionPasajero))
    }

    /** Android's Geocoder as the run fills it (Robolectric's own shadow keeps addresses per instance). */
    @Implements(Geocoder::class)
    class GeocoderDePrueba {
        /**
         * Answers any coordinates with a single address whose line and street are "Calle " plus
         * the latitude, for example "Calle 19.4406". max is ignored.
         */
        @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "Calle $lat"); thoroughfare = "Calle $lat" })
    }
}
