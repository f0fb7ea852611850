/*
 * Plans rider trips on CajonActivity's map. abrirMapa seeds a signed-in rider and one searchable
 * place, then opens the screen; simulated GPS fixes, pin placement and the BuscarOrigenDestino
 * search set the origin and destination. GeocoderDePrueba answers every reverse lookup with one
 * fixed address except at MAR, so label texts can be asserted exactly. The tests read the markers,
 * camera target and polylines of the latest GoogleMap, and the route-time and fare labels. The
 * @After step closes each test's controller through cerrar.
 */
package pruebas

import android.app.Activity
import android.content.Intent
import android.location.*
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.firebase.auth.FirebaseAuth
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import origen_destino.BuscarOrigenDestino
import servers.BackendServer
import java.util.Locale

/**
 * These are the coordinates registered for the searched place in abrirMapa; the route checks
 * compare polyline ends against them exactly.
 */
val SOUMAYA = LatLng(19.4406, -99.2047)
/** Open sea: the Geocoder knows no address there. */
val MAR = LatLng(18.5, -106.5)

/** Android's Geocoder as the run fills it (Robolectric's own shadow keeps addresses per instance). */
@Implements(Geocoder::class)
class GeocoderDePrueba {
    // LatLng equality compares both doubles exactly, so only MAR itself gets an empty list; any
    // other point, e.g. (19.42, -99.16), gets the single address whose line is "Av. Reforma 10,
    // CDMX".
    @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int) = if (LatLng(lat, lng) == MAR) emptyList() else
        listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "Av. Reforma 10, CDMX"); thoroughfare = "Av. Reforma" })
}

/** The signed-in rider's CajonActivity, opened as Login opens it. */
internal fun abrirMapa(extra: Map<String, Any?>): ActivityController<CajonActivity> {
    // The extra fields are passed to Escena.pasajero; in the first test, the card and
    // driver-gender values show up on the payment and gender labels.
    Escena.pasajero(extra = extra)
    FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
    // Registers the one place that the search text "soumaya" finds, located at SOUMAYA.
    Places.registerForTests("p1", "Museo Soumaya", "Museo Soumaya, Blvd. Cervantes 303", SOUMAYA)
    return Robolectric.buildActivity(CajonActivity::class.java,
        Intent(Escena.app, CajonActivity::class.java).putExtra("idViajeProgramado", null as String?)).setup().also { Escena.idle() }
}

/** lblDestino (or lblOrigen) › BuscarOrigenDestino: types, taps the place found. */
internal fun buscarDestino(cajon: Activity, esOrigen: Boolean = false) {
    cajon.findViewById<View>(if (esOrigen) R.id.lblOrigen else R.id.lblDestino).performClick()
    // Takes the search screen that the click started.
    val busqueda = Escena.siguiente(cajon, BuscarOrigenDestino::class.java).get()
    busqueda.findViewById<EditText>(R.id.place_search).setText("soumaya")
    val lista = busqueda.findViewById<RecyclerView>(R.id.places_recycler_view)
    // Results arrive asynchronously, so the wait passes once the single registered place is
    // listed.
    assertTrue(Escena.esperar { lista.adapter!!.itemCount == 1 })
    // A RecyclerView creates view holders only after measure and layout; without them, the next
    // line finds no holder.
    lista.measure(0, 0); lista.layout(0, 0, 480, 800)
    lista.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    Escena.idle()
    // Picking a place finishes the search screen, which hands the choice back to CajonActivity.
    assertTrue(busqueda.isFinishing)
}

/**
 * Each lifecycle step runs in its own runCatching, so a throw in pause still lets stop and destroy
 * run, and one controller's failure does not stop the others.
 */
internal fun cerrar(vararg c: ActivityController<*>) = c.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }

internal fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

/** Plan a trip on the map of CajonActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderDePrueba::class])
class MapaTest {
    // Every test sets this, so the @After step can close it.
    private lateinit var mapaC: ActivityController<CajonActivity>
    @Before fun preparar() = Escena.preparar()
    @After fun fin() = cerrar(mapaC)

    // Index 0 of compoundDrawables is the left drawable; the shadow reports the resource id it was
    // loaded from.
    private fun icono(a: Activity, id: Int) = shadowOf(a.findViewById<TextView>(id).compoundDrawables[0]).createdFromResId
    // True only when a marker sits exactly at that point with that icon.
    private fun GoogleMap.pin(donde: LatLng, pin: Int) = markers.any { it.position == donde && it.icon.resourceId == pin }

    @Test fun planeaViajeConBusquedaRutaYTarifa() {
        // "1234" shows as "*1234" on lblMetodoPago, and genero_conductor "M" selects the
        // icn_genero_mujer icon, as asserted below.
        mapaC = abrirMapa(mapOf("tokenBeldalia" to "tok-1", "tarjeta" to "1234", "brand" to "Visa", "genero_conductor" to "M"))
        val cajon = mapaC.get()
        val mapa = GoogleMap.latest()
        // A new GPS fix: PermisoUbicacion keeps it, the camera goes there and the rider's pin shows.
        shadowOf(Escena.app.getSystemService(LocationManager::class.java)).simulateLocation(Escena.ubicacion(19.43, -99.14))
        Escena.idle()
        // The fix must reach CommonClass.lastlocationRider, within 1e-9 degrees.
        assertEquals(19.43, CommonClass.lastlocationRider.latitude, 1e-9)
        assertEquals(LatLng(19.43, -99.14), mapa.cameraPosition.target)
        assertTrue(mapa.pin(LatLng(19.43, -99.14), R.drawable.pin_2))
        // The origin label holds the reverse-geocoded line for the fix.
        assertEquals("Av. Reforma 10, CDMX", texto(cajon, R.id.lblOrigen))
        assertEquals("*1234", texto(cajon, R.id.lblMetodoPago))
        assertEquals(R.drawable.visa_icon, icono(cajon, R.id.lblMetodoPago))
        assertEquals(R.drawable.icn_genero_mujer, icono(cajon, R.id.lblGeneroConductor))

        buscarDestino(cajon)
        assertEquals("Museo Soumaya, Blvd. Cervantes 303", texto(cajon, R.id.lblDestino))
        assertTrue(mapa.pin(SOUMAYA, R.drawable.pin_1))
        // The route is drawn asynchronously once both ends are known.
        assertTrue(Escena.esperar { mapa.polylines.isNotEmpty() })
        // The arrival label must hold a whole number of minutes.
        assertTrue(texto(cajon, R.id.lblTiempoConductor).matches(Regex("Llegada en: \\d+ Min")))

        cajon.findViewById<View>(R.id.btnMarker).performClick()  // "Aceptar"
        // Tapping Aceptar requests the fare; the total label gains its "$ " prefix when the answer
        // arrives.
        assertTrue(Escena.esperar { texto(cajon, R.id.lblTotal).startsWith("$ ") })
        // The fare for this route must be above the base rate alone.
        assertTrue(texto(cajon, R.id.lblTotal).removePrefix("$ ").toDouble() > BackendServer.TARIFA_BASE)
    }

    /** The pin mode (codes 2 and 1), its "Cancelar" when no destination is set yet, and an origin picked by search (code 4) after the destination. */
    @Test fun ubicacionesConPinYOrigenBuscado() {
        mapaC = abrirMapa(emptyMap())
        val cajon = mapaC.get()
        val mapa = GoogleMap.latest()
        val btnMarker = cajon.findViewById<View>(R.id.btnMarker)
        val aqui = LatLng(19.42, -99.16)

        fun fijarConPin(esOrigen: Boolean) {
            cajon.findViewById<View>(if (esOrigen) R.id.lblOrigen else R.id.lblDestino).performClick()
            // lblDefinirUbicacion puts CajonActivity in pin mode: imgPin shows and btnMarker reads
            // "Confirmar ubicación".
            Escena.siguiente(cajon, BuscarOrigenDestino::class.java).get().findViewById<View>(R.id.lblDefinirUbicacion).performClick()
            assertEquals("Confirmar ubicación", texto(cajon, R.id.btnMarker))
            assertEquals(View.VISIBLE, cajon.findViewById<View>(R.id.imgPin).visibility)
            // The confirmed point is the camera target, so moving the camera to aqui picks aqui;
            // since aqui is not MAR, it resolves to the fixed address.
            mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(aqui, 15f))
            btnMarker.performClick()
        }
        fijarConPin(true)
        assertEquals("Av. Reforma 10, CDMX", texto(cajon, R.id.lblOrigen))
        assertTrue(mapa.pin(aqui, R.drawable.pin_2))
        assertEquals("Cancelar", texto(cajon, R.id.btnMarker))
        // With only an origin set, tapping Cancelar hides the button and removes the origin marker
        // at aqui.
        btnMarker.performClick()
        assertEquals(View.GONE, btnMarker.visibility)
        assertTrue(mapa.markers.none { it.position == aqui })

        // Destination by pin, then origin by search: the route runs from that origin to the destination.
        fijarConPin(false)
        assertEquals("Av. Reforma 10, CDMX", texto(cajon, R.id.lblDestino))
        assertTrue(mapa.pin(aqui, R.drawable.pin_1))
        buscarDestino(cajon, esOrigen = true)
        assertTrue(mapa.pin(SOUMAYA, R.drawable.pin_2))
        // Waits for exactly one route that starts at the searched origin; its last point must be
        // the pinned destination.
        assertTrue(Escena.esperar { mapa.polylines.singleOrNull()?.points?.first() == SOUMAYA })
        assertEquals(aqui, mapa.polylines[0].points.last())
        // With both ends known, the arrival time is computed rather than left at zero.
        assertNotEquals("Llegada en: 0 Min", texto(cajon, R.id.lblTiempoConductor))
        assertEquals("Aceptar", texto(cajon, R.id.btnMarker))
    }

    /** A fix where no address is known, then a destination while the route service can't be reached: the app goes on. */
    @Test fun sinDireccionNiRuta() {
        mapaC = abrirMapa(emptyMap())
        val cajon = mapaC.get()
        // This fix is at MAR, where the geocoder returns no address.
        shadowOf(Escena.app.getSystemService(LocationManager::class.java)).simulateLocation(Escena.ubicacion(MAR.latitude, MAR.longitude))
        Escena.idle()
        assertEquals("Error , Ubicación no encontrada", texto(cajon, R.id.lblOrigen))
        // The camera still follows the fix even though no address was found.
        assertEquals(MAR, GoogleMap.latest().cameraPosition.target)

        // Background threads that throw reach the default uncaught handler; collecting them here
        // lets the test see crashes from the route request.
        val caidas = mutableListOf<Throwable>()
        val antes = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> caidas += e }
        try {
            System.setProperty("ws.rutas.url", "http://127.0.0.1:1/")  // nothing listens there: no network
            buscarDestino(cajon)
            // Gives a crash time to arrive; none arriving is the passing case.
            Escena.esperar(2) { caidas.isNotEmpty() }
        } finally {
            // The handler is restored in finally, so later tests run with the handler they started
            // with.
            Thread.setDefaultUncaughtExceptionHandler(antes)
        }
        // Comparing against an empty list makes a failure print the collected throwables.
        assertEquals(emptyList<Throwable>(), caidas)
    }
}
