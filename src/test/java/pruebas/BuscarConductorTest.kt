/*
 * Drives a trip request from the map through the driver search screen against the loopback
 * backend, whose recorded offers show which driver was asked each time. preparar seeds the search
 * settings and three active drivers with position and sex. Each test gets a fare with
 * mapaConTarifa, requests it with pedir, and then steers the search in two ways: it advances the
 * main looper's clock with pasar, and it changes the trip's status in Firestore. Every controller
 * a test opens goes into abiertas so that fin can close it.
 */
package pruebas

import android.os.Looper
import android.view.View
import android.widget.*
import cajon.CajonActivity
import com.google.android.gms.maps.GoogleMap
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import garveria.nueva_tarjeta.NuevaTarjeta
import mx.valrofen.appzounyrider.R
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import renrivel.BuscarConductor
import servers.BackendServer
import java.time.Duration

/** Request the planned trip and search a driver. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderDePrueba::class])
class BuscarConductorTest {
    /**
     * Controllers opened during a test, kept so fin can close them even when an assertion fails.
     */
    private val abiertas = mutableListOf<ActivityController<*>>()
    private val db get() = Escena.db

    @Before fun preparar() {
        Escena.preparar()
        // segundosBusquedaConductor 30 is where the countdown starts, and why the timeout test
        // advances 31 s. segundosEsperaViaje 5 is the wait before the next driver is asked.
        db.collection("Configuraciones").document("configuraciones").set(mapOf("segundosEsperaViaje" to 5,
            "segundosBusquedaConductor" to 30.0, "rangoBusqueda" to 3.0, "incrementoBusqueda" to 1.0, "radioFinalizacion" to 500))
        // c3 is nearest but a man; the rider asks for a woman.
        for ((id, lat, sexo) in listOf(Triple("c1", 19.434, "M"), Triple("c2", 19.44, "M"), Triple("c3", 19.433, "H"))) {
            // Position goes in ConductoresActivos and sex in Conductores. With the rider at
            // 19.4326 on the same longitude, the distances are c3 0.0004, c1 0.0014 and c2 0.0074,
            // so the order is c3, c1, c2.
            db.collection("ConductoresActivos").document(id).set(mapOf("l" to GeoPoint(lat, -99.1332)))
            db.collection("Conductores").document(id).set(mapOf("sexo" to sexo))
        }
    }
    /**
     * Each controller gathered in abiertas is handed to cerrar after every test.
     */
    @After fun fin() = cerrar(*abiertas.toTypedArray())

    /** The map with a planned trip, its fare asked for. */
    private fun mapaConTarifa(extra: Map<String, Any?>): CajonActivity {
        val cajon = abrirMapa(extra).also { abiertas += it }.get()
        buscarDestino(cajon)
        // A polyline on the newest map means the route is drawn before the marker button is
        // tapped.
        assertTrue(Escena.esperar { GoogleMap.latest().polylines.isNotEmpty() })
        cajon.findViewById<Button>(R.id.btnMarker).performClick()
        return cajon
    }

    private fun pedir(cajon: CajonActivity): ActivityController<BuscarConductor> {
        // The total shows "$ " only once the fare is known; tapping earlier only gives a toast, as
        // the third test checks.
        assertTrue(Escena.esperar { texto(cajon, R.id.lblTotal).startsWith("$ ") })
        cajon.findViewById<View>(R.id.btnPedirZounyOk).performClick()
        Escena.idle()
        // The controller is returned rather than the activity so that tests can run lifecycle
        // steps on it and close it.
        return Escena.siguiente(cajon, BuscarConductor::class.java).also { abiertas += it }
    }

    private fun viajes() = db.collection("Viajes").get().result.documents

    /**
     * Moves the main looper's clock forward and fires the delayed timers. esperar only runs what
     * is already due.
     */
    private fun pasar(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @Test fun pideViajeBuscaConductorYReintentaSinElAnterior() {
        // tokenBeldalia stands for a card on file, and "M" limits the search to c1 and c2.
        val cajon = mapaConTarifa(mapOf("tokenBeldalia" to "tok-1", "genero_conductor" to "M"))
        val busqueda = pedir(cajon).get()
        assertTrue(Escena.esperar { BackendServer.ofertas().size == 1 })
        val viaje = viajes().single()
        assertEquals("Solicitud", viaje.getString("status"))
        // The total on screen is "$ " followed by the costoAproximado stored on the trip.
        assertEquals(texto(cajon, R.id.lblTotal), "$ " + viaje.getDouble("costoAproximado"))
        // The origin is the last known location that Escena.preparar sets.
        assertEquals(listOf(GeoPoint(19.4326, -99.1332), GeoPoint(19.4406, -99.2047), "Museo Soumaya, Blvd. Cervantes 303"),
            listOf(viaje.get("coordenadasOrigenPasajero"), viaje.get("coordenadasDestinoPasajero"), viaje.get("destinoPasajero")))
        // "Ana" comes from the default rider that Escena.pasajero writes.
        assertEquals("Ana", (viaje.get("infoPasajero") as Map<*, *>)["nombre"])
        // c3 is nearer but has sexo "H", so the first offer goes to c1.
        assertEquals(listOf(viaje.id to "c1"), BackendServer.ofertas().map { it.idViaje to it.conductorId })
        val segundos = texto(busqueda, R.id.lblSegundero).toInt()
        // The countdown starts at 30; one second may already have passed by the time it is read.
        assertTrue(segundos in 29..30)
        // No answer within segundosEsperaViaje (counted from the first answer): asked again with c1 blocked.
        assertTrue((1..12).any { pasar(1); Escena.esperar(1) { BackendServer.ofertas().size == 2 } })
        // c1 is left out of the retry, so the next nearest woman, c2, is asked.
        assertEquals("c2", BackendServer.ofertas()[1].conductorId)
        // The countdown kept running across the retry. It fell by at least the 5 s wait, and at
        // most twelve one-second steps passed, so it stays at 18 or above.
        assertTrue(texto(busqueda, R.id.lblSegundero).toInt() in 18..segundos - 5)

        // An accepted trip closes the search screen.
        db.collection("Viajes").document(viaje.id).update("status", "Aceptado")
        Escena.idle()
        assertTrue(busqueda.isFinishing)
    }

    /** The search goes on after the screen was hidden and after a failed call to the backend. */
    @Test fun sigueTrasOcultarseYTrasFallarLaRed() {
        val cajon = mapaConTarifa(mapOf("tokenBeldalia" to "tok-1", "genero_conductor" to "M"))
        val busqueda = pedir(cajon)
        assertTrue(Escena.esperar { BackendServer.ofertas().size == 1 })
        // A full hide-and-show cycle: the search timers have to survive it.
        busqueda.pause().stop().restart().start().resume()
        // The address is kept so the app goes on calling the same port once the server is down.
        val url = System.getProperty("ws.backend.url")
        BackendServer.stop()
        System.setProperty("ws.backend.url", url)  // nothing listens there now: the call fails
        // Five seconds is segundosEsperaViaje, so a retry comes due while nothing answers.
        pasar(5)
        Escena.esperar(1)
        BackendServer.start(0)
        // The restarted server's first recorded offer is the retry after the failed call.
        assertTrue((1..8).any { pasar(1); Escena.esperar(1) { BackendServer.ofertas().size == 1 } })
        // c1 stays excluded even though the call that followed its offer failed.
        assertEquals("c2", BackendServer.ofertas()[0].conductorId)
        db.collection("Viajes").document(viajes().single().id).update("status", "Aceptado")
        Escena.idle()
        assertTrue(busqueda.get().isFinishing)
    }

    /** No fare yet: a toast. No card: SinTarjetaPredeterminada, whose button opens NuevaTarjeta. */
    @Test fun sinTarifaOSinTarjetaNoPide() {
        // No tokenBeldalia, and genero_conductor keeps the default "I".
        val cajon = mapaConTarifa(emptyMap())
        cajon.findViewById<View>(R.id.btnPedirZounyOk).performClick()
        // The fare is not ready yet, so the tap only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Calculando Tarifa"))

        assertTrue(Escena.esperar { texto(cajon, R.id.lblTotal).startsWith("$ ") })
        cajon.findViewById<View>(R.id.btnPedirZounyOk).performClick()
        Escena.idle()
        // Without a card nothing is requested and the button is enabled again.
        assertTrue(cajon.findViewById<View>(R.id.btnPedirZounyOk).isEnabled)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnIrTarjeta).performClick()
        // The button closes the SinTarjetaPredeterminada dialog as well as opening NuevaTarjeta.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        abiertas += Escena.siguiente(cajon, NuevaTarjeta::class.java)

        // The rider's record can't be read (offline, rules): nothing is asked and the button works again.
        FirebaseFirestore.denyForTests("Pasajeros")
        cajon.findViewById<View>(R.id.btnPedirZounyOk).performClick()
        Escena.idle()
        assertTrue(cajon.findViewById<View>(R.id.btnPedirZounyOk).isEnabled)
        // Nothing was started: the refused read stops the request before the search screen.
        assertNull(shadowOf(cajon).peekNextStartedActivity())
    }

    /** "No Aceptado" asks again; cancel marks the trip and frees the button; a timeout shows SinCunductores. */
    @Test fun rechazoCancelacionYTiempoAgotado() {
        // With "I" any sex qualifies, so the nearest driver, c3, is asked first.
        val cajon = mapaConTarifa(mapOf("tokenBeldalia" to "tok-1", "genero_conductor" to "I"))
        val boton = cajon.findViewById<View>(R.id.btnPedirZounyOk)
        var busqueda = pedir(cajon)
        assertTrue(Escena.esperar { BackendServer.ofertas().size == 1 })
        assertEquals("c3", BackendServer.ofertas()[0].conductorId)
        val primero = viajes().single().id
        db.collection("Viajes").document(primero).update("status", "No Aceptado")
        // The rejection alone triggers the second offer, with no clock movement.
        assertTrue(Escena.esperar { BackendServer.ofertas().size == 2 })

        busqueda.get().findViewById<View>(R.id.btnCancelarBusqueda).performClick()
        Escena.idle()
        assertTrue(busqueda.get().isFinishing)
        // The cancelled trip is not primero, so the retry after the rejection wrote a new Viajes
        // document.
        assertEquals("Cancelado_al_solicitar", viajes().first { it.id != primero }.getString("status"))
        assertTrue(boton.isEnabled)
        cerrar(busqueda)
        // Runs past the 30 s search to prove no earlier countdown is still armed.
        pasar(31)
        assertEquals(null, ShadowDialog.getLatestDialog())  // no timer left running from before the rejection

        busqueda = pedir(cajon)
        assertTrue(Escena.esperar { BackendServer.ofertas().size == 3 })
        // The button stays disabled for as long as a search is running.
        assertFalse(boton.isEnabled)
        // 31 s exceeds segundosBusquedaConductor, so the search times out.
        pasar(31)
        assertTrue(busqueda.get().isFinishing)
        // The timeout closes the search and shows the no-drivers dialog with its accept button.
        assertTrue(ShadowDialog.getLatestDialog().run { isShowing && findViewById<View>(R.id.btnAceptar) != null })
        assertTrue(boton.isEnabled)
    }
}
