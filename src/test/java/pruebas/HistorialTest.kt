/*
 * Checks the trip history screen reached from the drawer. historial writes one month's trip index
 * under the rider, signs in, and taps the drawer's third row. The year and month spinners choose
 * which index document is shown; the rows are grouped under day headers. One trip opens a detail
 * read from the Viajes collection. Escena.centrosDeMapa records each static map's centre, which
 * shows the midpoint that every map is built on.
 */
package pruebas

import android.view.View
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import historial.listado_historial.ListadoHistorial
import historial.listado_historial.detalle.DetalleViaje
import mx.valrofen.appzounyrider.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** Trip history by year and month, grouped by day, and one trip's detail. */
@RunWith(RobolectricTestRunner::class)
class HistorialTest {
    @Before fun preparar() {
        Escena.preparar()
    }

    /**
     * clear() zeroes every field first, including milliseconds, so dates compare exactly. mes is
     * zero-based as in Calendar.
     */
    private fun fecha(anio: Int, mes: Int, dia: Int, hora: Int, min: Int = 0, seg: Int = 0) =
        Calendar.getInstance().apply { clear(); set(anio, mes, dia, hora, min, seg) }.time

    /**
     * Returns an index entry keyed by trip id, ready to spread into the month document.
     */
    private fun indice(id: String, fecha: java.util.Date, status: String, total: Any, rating: Long = 0) = id to hashMapOf<String, Any>(
        "id_viaje" to id, "fecha_registro" to Timestamp(fecha), "status" to status, "ubicacionPasajero" to "Origen $id",
        "ubicacionCalle" to "Calle $id", "destinoCalle" to "Destino $id", "ratingCliente" to rating, "total" to total,
        "coordenadasOrigenPasajero" to GeoPoint(19.43, -99.13), "coordenadasDestinoPasajero" to GeoPoint(19.44, -99.14))

    /** A rider registered in [desde] signs in; the drawer's "Historial de viajes" row over the index [mes] of [viajes]. */
    private fun historial(desde: java.util.Date, mes: String, vararg viajes: Pair<String, Any>): ListadoHistorial {
        // The registration date sets the first year the year spinner offers.
        val uid = Escena.pasajero(extra = mapOf("fecha_registro" to desde))
        // The month document is keyed "year-month" with a one-based month, for example "2024-3"
        // for March.
        Escena.db.collection("Pasajeros").document(uid).collection("Viajes_Indices").document(mes).set(mapOf(*viajes))
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
        Escena.idle()
        val cajon = Robolectric.buildActivity(CajonActivity::class.java).setup().get()
        Escena.idle()
        val menu = cajon.findViewById<RecyclerView>(R.id.listaCajon)
        menu.measure(0, 0); menu.layout(0, 0, 480, 2000)
        // Position 2 of the drawer menu is "Historial de viajes".
        menu.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        return Escena.siguiente(cajon, ListadoHistorial::class.java).get().also { Escena.idle() }
    }

    /** Each row's shown texts: day headers, then street, total and status label. */
    private fun filas(lista: RecyclerView): List<List<String>> {
        // An unspecified measure and a 4000 px tall layout give every adapter position a view
        // holder.
        lista.measure(0, 0); lista.layout(0, 0, 480, 4000)
        return (0 until (lista.adapter?.itemCount ?: 0)).map { i -> val v = lista.findViewHolderForAdapterPosition(i)!!.itemView
            // Only shown labels count, so the status label appears only where the row makes it
            // visible.
            listOf(R.id.sectionHeader, R.id.lblOrigen, R.id.lblTotal, R.id.lblCancelado).mapNotNull { v.findViewById<TextView>(it)?.takeIf { t -> t.isShown }?.text?.toString() } }
    }

    @Test fun historialPorMesYDetalle() {
        val (anio, mes) = Calendar.getInstance().run { get(Calendar.YEAR) to get(Calendar.MONTH) }
        val mapas = Escena.centrosDeMapa()
        Escena.db.collection("Viajes").document("C").set(mapOf("status" to "Fin Viaje", "fecha_registro" to fecha(anio, mes, 2, 18, 5),
            "inicioViaje" to fecha(anio, mes, 2, 18, 10), "finViaje" to fecha(anio, mes, 2, 19, 12, 7), "total" to 120.5,
            "base" to 25.0, "tarifa_km" to 7.5, "tarifa_minuto" to 1.8, "km_estimado" to 9.4, "ubicacionCalle" to "Calle C",
            "coordenadasOrigenPasajero" to GeoPoint(19.43, -99.13), "coordenadaFinViaje" to GeoPoint(19.45, -99.15),
            "infoConductor" to mapOf("nombre" to "Luis")))
        // Registered two years back, with trips A on day 1, B cancelled and C on day 2. C also has
        // a full Viajes document for the detail.
        val historial = historial(fecha(anio - 2, 5, 1, 12), "$anio-${mes + 1}", indice("A", fecha(anio, mes, 1, 10), "Fin Viaje", 80L, 4),
            indice("B", fecha(anio, mes, 2, 9), "Cancelado", 0L), indice("C", fecha(anio, mes, 2, 18), "Fin Viaje", 120.5, 5))
        val anios = historial.findViewById<Spinner>(R.id.spinnerAnioViajes).adapter
        // Years run from the registration year to the current one: three entries.
        assertEquals(listOf(anio - 2, anio - 1, anio), (0 until anios.count).map { anios.getItem(it) })
        val meses = historial.findViewById<Spinner>(R.id.spinnerMesViajes)
        // The current year offers months up to the present one (count mes + 1), and the present
        // month is selected.
        assertEquals(listOf(mes + 1, mes), listOf(meses.adapter.count, meses.selectedItemPosition))

        val lista = historial.findViewById<RecyclerView>(R.id.recycler_view)
        // Newest day first, and within day 2 C (18:00) comes before B (9:00). A zero total shows
        // as "$.00".
        assertEquals(listOf(listOf("${MESES[mes]} 2 $anio"), listOf("Calle C", "$120.50"), listOf("Calle B", "$.00", "Cancelado"),
            listOf("${MESES[mes]} 1 $anio"), listOf("Calle A", "$80.00")), filas(lista))
        val fila = lista.findViewHolderForAdapterPosition(1)!!.itemView
        // Position 1 is trip C, which has rating 5.
        assertEquals(5f, fila.findViewById<RatingBar>(R.id.ratingBar).rating)
        fila.findViewById<View>(R.id.cardView).performClick()
        val detalle = Escena.siguiente(historial, DetalleViaje::class.java).get()
        assertTrue(Escena.esperar { detalle.findViewById<TextView>(R.id.lblTiempo).text.isNotEmpty() })
        // Elapsed time runs from inicioViaje 18:10:00 to finViaje 19:12:07, which is 1 h 2 min 7
        // s, shown as "1:2:7". The date and hour come from fecha_registro, 18:05 on day 2.
        assertEquals(listOf(String.format("02-%02d-%d", mes + 1, anio), "18:05", "25.0", "$ 1.8 por  min.", "$ 7.5 por km", "~ 9.4", "1:2:7", "Luis", "$120.50"),
            listOf(R.id.lblFechaRegistro, R.id.lblHora, R.id.lblTarifa, R.id.lblPorMin, R.id.lblPorKM, R.id.lblKM, R.id.lblTiempo,
                R.id.lblNomprePasajero, R.id.lblTotal).map { detalle.findViewById<TextView>(it).text.toString() })
        // Each map is centred halfway between its two points: the rows' origin and destination, the detail's origin and end.
        assertEquals(listOf("19.4350,-99.1350", "19.4400,-99.1400"), mapas.distinct())
    }

    @Test fun otroAnioTodosLosMesesYMesElegido() {
        val anio = Calendar.getInstance().get(Calendar.YEAR) - 1
        // Registered in January of last year, with one trip in its March index.
        val historial = historial(fecha(anio, 0, 1, 12), "$anio-3", indice("D", fecha(anio, 2, 7, 8), "En Curso", 45L))
        // Position 0 is last year, since the spinner's years start at the registration year.
        historial.findViewById<Spinner>(R.id.spinnerAnioViajes).setSelection(0)
        Escena.idle()
        // A past year offers all twelve months and starts at Enero (no trips); Marzo loads "year-3".
        val meses = historial.findViewById<Spinner>(R.id.spinnerMesViajes)
        val lista = historial.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf(12, 0, 0), listOf(meses.adapter.count, meses.selectedItemPosition, filas(lista).size))
        meses.setSelection(2)
        Escena.idle()
        // Any status but "Fin Viaje" and "Cancelado" shows as it is.
        assertEquals(listOf(listOf("Marzo 7 $anio"), listOf("Calle D", "$45.00", "En Curso")), filas(lista))
    }

    companion object {
        /**
         * Spanish month names indexed like Calendar.MONTH, used to build the expected day headers.
         */
        val MESES = listOf("Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre")
    }
}
