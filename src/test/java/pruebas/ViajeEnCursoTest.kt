/*
 * Follows a rider's trip in CajonActivity after logging in through Login with trip v1 as
 * viaje_actual. It covers acceptance and balance use, driver tracking on the map, the start and
 * end of the trip, the rating, card charges, the panic alert, and cancellation by either side.
 * Tests change Viajes, ConductoresActivos and Conductores documents in the store, then wait
 * through Escena.esperar for the screen or stored fields to follow. The shared top-level helpers
 * are meant to run in order: prepararViaje, then entrarConViaje, then aceptar, which posts a
 * sticky code-20 message before marking the trip Aceptado.
 */
package pruebas

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import cajon.CajonActivity
import com.google.android.gms.maps.GoogleMap
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import login.Login
import modelo.EventBusMessage
import mx.valrofen.appzounyrider.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowToast
import servers.CardGateway
import valrolin.CalificarConductor
import java.time.Duration
import java.util.Date

/** The trip under way, followed from the rider's viaje_actual. */
@RunWith(RobolectricTestRunner::class)
class ViajeEnCursoTest {
    @Before fun preparar() = prepararViaje()

    /**
     * A fare of 40 comes out of a balance of 100, leaving 60 and no card charge. The car marker
     * then follows ConductoresActivos/c1, the trip starts and ends with a total of 87.5, and the
     * rating updates the driver's totals.
     */
    @Test fun elViajeSeSigueHastaCalificarAlConductor() {
        val cajon = entrarConViaje()
        aceptar(cajon, 40.0)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.btnChat, R.id.imgPanic).map { cajon.ver(it) })
        // While a trip is active, the side drawer is locked shut.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, CajonActivity.drawerLayout.getDrawerLockMode(cajon.findViewById<View>(R.id.linearDrawer)))
        assertEquals(60.0, campo(pasajeroDoc(), "saldo_a_favor"))  // balance 100, fare 40: no card charge
        assertTrue(CardGateway.pagos().isEmpty())

        // Rastrear follows ConductoresActivos/c1; CarMoveAnim turns the car east and slides it there
        val mapa = GoogleMap.latest()
        conductorEn(19.43, -99.14)
        // The first position puts the car at longitude -99.14. The next one is 0.005 degrees east
        // at the same latitude.
        assertTrue(Escena.esperar { auto(mapa)?.position?.longitude == -99.14 })
        conductorEn(19.43, -99.135)
        // Two seconds on the clock let the slide finish, so the marker lands on -99.135 with a
        // heading of about 90 degrees (east), within 1 degree.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(-99.135, auto(mapa)!!.position.longitude, 1e-9)
        assertEquals(90f, auto(mapa)!!.rotation, 1f)

        viaje("v1").update(mapOf("status" to "En Curso", "coordenadaInicioViaje" to GeoPoint(19.4326, -99.1332)))
        // Once the status is En Curso, a pin_1 marker and a route ending at nuevoViaje's
        // destination 19.44, -99.15 must appear.
        assertTrue(Escena.esperar { mapa.markers.any { it.icon?.resourceId == R.drawable.pin_1 } &&
            mapa.polylines.any { it.points.last() == com.google.android.gms.maps.model.LatLng(19.44, -99.15) } })

        viaje("v1").update(mapOf("status" to "Fin Viaje", "total" to 87.5, "ubicacionCalle" to "Madero", "destinoCalle" to "Reforma"))
        // Fin Viaje makes CajonActivity start CalificarConductor.
        Escena.esperar { shadowOf(cajon).peekNextStartedActivity() != null }
        val calificar = Escena.siguiente(cajon, CalificarConductor::class.java).get()
        // lblTotal reads Calculando... until the total loads; 87.5 is then shown as Total $87.50.
        Escena.esperar { texto(calificar.findViewById(R.id.lblTotal)) != "Calculando..." }
        assertEquals(listOf("Luis", "Total $87.50", "Madero", "Reforma"),
            listOf(R.id.lblNombreConductor, R.id.lblTotal, R.id.lblOrigen, R.id.lblDestino).map { texto(calificar.findViewById(it)) })
        // Worked numbers: 41.5 points over 9 rated trips, plus a rating of 3, gives rating 44.5
        // and 10 trips. The rating field is therefore kept as a running sum.
        Escena.db.collection("Conductores").document("c1").update(mapOf("rating" to 41.5, "viajes_calificados" to 9))
        calificar.findViewById<RatingBar>(R.id.rating).rating = 3f
        calificar.findViewById<EditText>(R.id.txtComentrios).setText("Muy amable")
        calificar.findViewById<View>(R.id.btnGuardarRating).performClick()
        assertTrue(Escena.esperar { calificar.isFinishing })
        assertEquals(listOf(3.0, "Muy amable"), listOf(campo(viaje("v1"), "ratingConductor"), campo(viaje("v1"), "comentariosAlConductor")))
        val conductor = Escena.db.collection("Conductores").document("c1")
        // The count comes back from the store as a Long, hence 10L. Waiting on it first means the
        // driver update has landed before rating is read.
        assertTrue(Escena.esperar { campo(conductor, "viajes_calificados") == 10L })
        assertEquals(44.5, campo(conductor, "rating"))
        // After rating, the driver panel is hidden.
        assertEquals(View.GONE, cajon.ver(R.id.relativeDatosConductor))
    }

    /**
     * With a balance of 10 and a fare of 40, 30 is charged to the card. The gateway refuses the
     * first charge, and after setPaying(true) a second trip charges the full 40.
     */
    @Test fun loQueElSaldoNoCubreSeCobraConLaTarjeta() {
        // A card token is created first through the app's payment API client and is then handed to
        // aceptar.
        val token = beldalia.config.ConfiguracionBW.apiService.crearTarjetaBW(mapOf("method" to "add",
            "number" to "4111111111111111", "exp_month" to "12", "exp_year" to "2035", "cvv" to "123")).execute().body()!!.token
        val cajon = entrarConViaje(saldo = 10.0)
        aceptar(cajon, 40.0, token)
        // the gateway answers unpaid: error dialog, trip "Cancelado_pago", the map is cleared
        assertTrue(Escena.esperar { campo(viaje("v1"), "status") == "Cancelado_pago" })
        // 30 is the 40 fare minus the balance of 10.
        assertEquals(30.0, CardGateway.pagos().single().amount, 0.0)
        assertEquals("Error al realizar pago", texto(getLatestDialog().findViewById(R.id.lblError)))
        assertTrue(Escena.esperar { cajon.ver(R.id.relativeDatosConductor) == View.GONE })
        // After the failed charge, saldo_a_favor reads null, which is why the next trip's charge
        // is the whole fare.
        assertEquals(null, campo(pasajeroDoc(), "saldo_a_favor"))

        CardGateway.setPaying(true)
        otroViaje(cajon, token)
        // A paid charge stores a transaccion_id beginning with txn_ on v2.
        assertTrue(Escena.esperar { "${campo(viaje("v2"), "transaccion_id")}".startsWith("txn_") })
        assertEquals(40.0, CardGateway.pagos().last().amount, 0.0)
    }

    /**
     * Covers a panic alert sent and then refused, a rider cancel near the destination with a
     * required reason, a driver cancel, and a driver cancel of a trip with no conductorID.
     */
    @Test fun panicoYCancelaciones() {
        val cajon = entrarConViaje()
        aceptar(cajon, 40.0)
        cajon.findViewById<View>(R.id.imgPanic).performClick()
        deslizar(getLatestDialog())
        assertTrue(Escena.esperar { ShadowToast.getTextOfLatestToast() == "Emergencia Enviada" })
        val alerta = Escena.db.collection("Alertas").get().result.documents.single()
        // The alert stores the trip, the driver, the rider's uid and nuevoViaje's pickup point.
        assertEquals(listOf("v1", "c1", FirebaseAuth.getInstance().currentUser!!.uid, GeoPoint(19.4326, -99.1332)),
            listOf("idViaje", "idConductor", "idPasajero", "coordenadas").map { alerta.get(it) })
        // the alert can't be written (offline, rules): she is told so
        FirebaseFirestore.denyForTests("Alertas")
        cajon.findViewById<View>(R.id.imgPanic).performClick()
        deslizar(getLatestDialog())
        assertTrue(Escena.esperar { ShadowToast.getTextOfLatestToast() == "Emergencia no enviada" })

        // under way, with the car 100 m from the destination, the rider cancels
        viaje("v1").update("status", "En Curso")
        Escena.idle()
        // This point is 0.001 degrees of longitude from the destination -99.15, about 105 m at
        // latitude 19.44, so finDentroRadio is expected to be true.
        conductorEn(19.44, -99.149)
        assertTrue(Escena.esperar { auto(GoogleMap.latest())?.position?.latitude == 19.44 })
        cajon.findViewById<View>(R.id.imgCancelarViaje).performClick()
        deslizar(getLatestDialog())
        val motivo = getLatestDialog().findViewById<EditText>(R.id.txtMotivoCancelar)
        val guardar = getLatestDialog().findViewById<View>(R.id.btnGuardarCancelacion)
        // Saving with an empty reason only sets the field error and writes nothing.
        guardar.performClick()
        assertEquals("Campo obligatorio", motivo.error)
        motivo.setText("Cambié de planes")
        guardar.performClick()
        assertTrue(Escena.esperar { campo(viaje("v1"), "status") == "Cancelado" })
        assertEquals(listOf("Cambié de planes", "Pasajero", true, GeoPoint(19.44, -99.149)),
            listOf("motivoCancelacion", "cancelo", "finDentroRadio", "coordenadaCancelacion").map { campo(viaje("v1"), it) })
        // The cancel time is read back as a Firestore Timestamp.
        assertTrue(campo(viaje("v1"), "horaCancelacion") is Timestamp)
        // The expected notice ends with a space.
        assertTrue(Escena.esperar { aviso() == "Has cancelado el viaje " })

        // A second trip with no card token, which the driver then cancels.
        otroViaje(cajon, null)
        viaje("v2").update(mapOf("status" to "Cancelado", "cancelo" to "Conductor"))
        assertTrue(Escena.esperar { aviso() == "El conductor canceló el viaje" })
        assertEquals(View.GONE, cajon.ver(R.id.relativeDatosConductor))

        // accepted before the driver's id is written, then cancelled: the map is cleared all the same
        nuevoViaje("v3")
        viaje("v3").update("conductorID", FieldValue.delete())
        // viaje_actual moves to v3 and the balance goes back to 100 in the same update.
        pasajeroDoc().update(mapOf("viaje_actual" to "v3", "saldo_a_favor" to 100.0))
        Escena.idle()
        viaje("v3").update("status", "Aceptado")
        Escena.idle()
        // The earlier dialog is kept so the wait requires a new dialog, not the notice already on
        // screen.
        val antes = getLatestDialog()
        viaje("v3").update(mapOf("status" to "Cancelado", "cancelo" to "Conductor"))
        assertTrue(Escena.esperar { getLatestDialog() !== antes && aviso() == "El conductor canceló el viaje" })
    }

    private fun aviso() = texto(getLatestDialog().findViewById(R.id.lblGoogleMaps))
    private fun CajonActivity.ver(id: Int) = findViewById<View>(id).visibility
    /**
     * Writes the driver's location as a GeoPoint in field l of the document the map's tracking
     * follows.
     */
    private fun conductorEn(lat: Double, lng: Double) =
        Escena.db.collection("ConductoresActivos").document("c1").set(mapOf("l" to GeoPoint(lat, lng)))
    /**
     * Null until a car marker exists, so it works as a wait condition.
     */
    private fun auto(m: GoogleMap) = m.markers.lastOrNull { it.icon?.resourceId == R.drawable.icon_car }

    /** The rider requests trip v2 and c1 accepts it. */
    private fun otroViaje(cajon: CajonActivity, token: String?) {
        nuevoViaje("v2")
        pasajeroDoc().update("viaje_actual", "v2")
        Escena.idle()
        aceptar(cajon, 40.0, token, "v2")
    }

    /** Swipes the dialog's SwipeButton to its end, once the dialog is laid out. */
    private fun deslizar(dialog: Dialog) {
        // Nothing lays out the dialog, so the button is given a 400x60 size. A touch down at x=5
        // and up at x=395, 100 ms later, spans almost its full width.
        val b = dialog.findViewById<View>(R.id.btnCancelar)
        b.layout(0, 0, 400, 60)
        val t = SystemClock.uptimeMillis()
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 30f, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 395f, 30f, 0))
        Escena.idle()
    }
}

// Shared with ChatViajeTest, which starts from the same trip.

internal fun prepararViaje() {
    Escena.preparar()
    // Sticky events are delivered to any new subscriber on register, so a leftover code 20 from an
    // earlier test would reach this one.
    EventBus.getDefault().removeAllStickyEvents()
}

internal fun viaje(id: String): DocumentReference = Escena.db.collection("Viajes").document(id)

/**
 * Fixed pickup at 19.4326, -99.1332 and destination at 19.44, -99.15, with driver c1 and a Nissan
 * Versa. The status stays Solicitud until a test writes Aceptado.
 */
internal fun nuevoViaje(id: String) = viaje(id).set(mapOf("status" to "Solicitud", "conductorID" to "c1",
    "coordenadasOrigenPasajero" to GeoPoint(19.4326, -99.1332), "coordenadasDestinoPasajero" to GeoPoint(19.44, -99.15),
    "marca" to "Nissan", "modelo" to "Versa", "color" to "Gris", "placa" to "ABC123", "fecha_registro" to Date()))

/** Logs the rider in through Login while her requested trip v1 (driver c1) is her viaje_actual. */
internal fun entrarConViaje(saldo: Double = 100.0): CajonActivity {
    // This document supplies the driver name that aceptar waits for.
    Escena.db.collection("Conductores").document("c1").set(mapOf("nombre" to "Luis", "token" to "tokC"))
    nuevoViaje("v1")
    Escena.pasajero(extra = mapOf("viaje_actual" to "v1", "saldo_a_favor" to saldo))
    val login = Robolectric.buildActivity(Login::class.java).setup().get()
    login.findViewById<EditText>(R.id.txtCorreo).setText("ana@correo.mx")
    login.findViewById<EditText>(R.id.txtPassword).setText("secreta1")
    login.findViewById<View>(R.id.btnLogin).performClick()
    // After sign-in, Login starts CajonActivity.
    Escena.esperar { shadowOf(login).peekNextStartedActivity() != null }
    val cajon = Escena.siguiente(login, CajonActivity::class.java).get()
    // CajonActivity posted 14 and the map follows the trip
    assertTrue(Escena.esperar { texto(cajon.findViewById(R.id.lblAuto))!!.startsWith("Nissan") })
    return cajon
}

/** The request posted code 20 (card token, fare), as FuncionesRider.pedirZouny does; now the driver accepts. */
internal fun aceptar(cajon: CajonActivity, monto: Double, token: String? = null, id: String = "v1") {
    // Posted sticky so a subscriber that registers later still receives the fare and token; the
    // token is null when the test has no card.
    EventBus.getDefault().postSticky(EventBusMessage().apply { codigoApp = 20; tokenBanwireopc = token; this.monto = monto })
    viaje(id).update("status", "Aceptado")
    assertTrue(Escena.esperar { texto(cajon.findViewById(R.id.lblNombreConductor)) == "Luis" })
}

internal fun texto(v: TextView?) = v?.text?.toString()
internal fun pasajeroDoc() = Escena.db.collection("Pasajeros").document(FirebaseAuth.getInstance().currentUser!!.uid)
/**
 * Returns null both for a missing field and for a stored null.
 */
internal fun campo(doc: DocumentReference, nombre: String): Any? = doc.get().result.get(nombre)
