/*
 * Scheduled-trip data holder. Most fields are lateinit and must be set, by code or mapping, before
 * being read; costoAproximado and eraProgramado start at 0.0 and false.
 */
package modelo

import com.google.firebase.firestore.GeoPoint
import java.util.Date

class ViajeProgramado {
    lateinit var destinoCalle: String
    lateinit var fecha_registro: Date
    lateinit var id_viaje: String
    var ubicacionPasajero: String? = null
    var ubicacionCalle: String? = null
    var costoAproximado = 0.0
    var eraProgramado = false
    lateinit var fechaProgramada: Date
    var generoConductor: String? = null
    lateinit var fechaProgramadaFormato: String

    lateinit var coordenadasOrigenPasajero: GeoPoint
    lateinit var coordenadasDestinoPasajero: GeoPoint

    lateinit var status: String
}
