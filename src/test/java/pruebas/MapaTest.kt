package pruebas

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.firebase.auth.FirebaseAuth
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import origen_destino.BuscarOrigenDestino
import servers.BackendServer
import java.util.Locale

/** J6: plan a trip on the map of CajonActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MapaTest.GeocoderDePrueba::class])
class MapaTest {
    @Before fun preparar() { org.robolectric.shadows.ShadowLog.stream = System.out; Escena.preparar() }

    @Test fun planeaViajeConBusquedaRutaYTarifa() {
        val cajon = abrirMapa(mapOf("tokenBeldalia" to "tok-1", "tarjeta" to "1234", "brand" to "Visa", "genero_conductor" to "M"))
        val mapa = GoogleMap.latest()
        // A new GPS fix: PermisoUbicacion keeps it, the camera goes there and the rider's pin shows.
        shadowOf(Escena.app.getSystemService(LocationManager::class.java)).simulateLocation(Escena.ubicacion(19.43, -99.14))
        Escena.idle()
        assertEquals(19.43, CommonClass.lastlocationRider.latitude, 1e-9)
        assertEquals(LatLng(19.43, -99.14), mapa.cameraPosition.target)
        assertTrue(mapa.markers.any { it.position == LatLng(19.43, -99.14) })
        assertEquals("Av. Reforma 10, CDMX", texto(cajon, R.id.lblOrigen))
        assertEquals("*1234", texto(cajon, R.id.lblMetodoPago))
        assertEquals(R.drawable.visa_icon, shadowOf(cajon.findViewById<TextView>(R.id.lblMetodoPago).compoundDrawables[0]).createdFromResId)
        assertEquals(R.drawable.icn_genero_mujer, shadowOf(cajon.findViewById<TextView>(R.id.lblGeneroConductor).compoundDrawables[0]).createdFromResId)

        // Search the destination by name and pick it.
        cajon.findViewById<View>(R.id.lblDestino).performClick()
        val busqueda = Escena.siguiente(cajon, BuscarOrigenDestino::class.java).get()
        busqueda.findViewById<EditText>(R.id.place_search).setText("soumaya")
        val lista = busqueda.findViewById<RecyclerView>(R.id.places_recycler_view)
        assertTrue(Escena.esperar { lista.adapter!!.itemCount == 1 })
        lista.measure(0, 0); lista.layout(0, 0, 480, 800)
        lista.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Escena.idle()
        assertTrue(busqueda.isFinishing)

        val soumaya = LatLng(19.4406, -99.2047)
        assertEquals("Museo Soumaya, Blvd. Cervantes 303", texto(cajon, R.id.lblDestino))
        assertTrue(mapa.markers.any { it.position == soumaya })
        assertTrue(Escena.esperar { mapa.polylines.isNotEmpty() })
        assertTrue(texto(cajon, R.id.lblTiempoConductor).matches(Regex("Llegada en: \\d+ Min")))

        val btnMarker = cajon.findViewById<Button>(R.id.btnMarker)
        assertEquals("Aceptar", btnMarker.text.toString())
        btnMarker.performClick()
        assertTrue(Escena.esperar { texto(cajon, R.id.lblTotal).startsWith("$ ") })
        val monto = texto(cajon, R.id.lblTotal).removePrefix("$ ").toDouble()
        assertTrue(monto > BackendServer.TARIFA_BASE)
    }

    private fun abrirMapa(extra: Map<String, Any?>): CajonActivity {
        Escena.pasajero(extra = extra)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
        Escena.idle()
        Places.registerForTests("p1", "Museo Soumaya", "Museo Soumaya, Blvd. Cervantes 303", LatLng(19.4406, -99.2047))
        GeocoderDePrueba.direcciones = listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "Av. Reforma 10, CDMX"); thoroughfare = "Av. Reforma" })
        val cajon = Robolectric.buildActivity(CajonActivity::class.java,
            Intent(Escena.app, CajonActivity::class.java).putExtra("idViajeProgramado", null as String?)).setup().get()
        Escena.idle()
        return cajon
    }

    /** Android's Geocoder as the run fills it (Robolectric's own shadow keeps addresses per instance). */
    @Implements(Geocoder::class)
    class GeocoderDePrueba {
        companion object { var direcciones = listOf<Address>() }
        @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = direcciones.take(max)
    }

    private fun texto(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
}
