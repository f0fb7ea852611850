/*
 * Trip record, read from and written to Firestore, holding trip times, fares, vehicle details,
 * cancellation data, route coordinates and ratings. Of its three constructors, the empty one gives
 * the mapper an object to fill field by field. status and coordenadasOrigenPasajero are lateinit,
 * so reading either before it is set throws; after the first two constructors both stay unset
 * until later code or mapping assigns them.
 */
package modelo

import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

class Viaje {
    /**
     * Null at write time is replaced by the server clock.
     */
    @ServerTimestamp
    var fecha_registro: Date? = null

    @ServerTimestamp
    var finViaje : Date? = null

    @ServerTimestamp
    var inicioViaje: Date? = null
    var kmReal = 0.0
    var nombre_conductor: String? = null
    /**
     * Declared val with a null initializer, so no code in this class ever assigns it.
     */
    val infoConductor: Map<String, Any>? = null
    var km_estimado = 0.0
    var tarifa_km = 0.0
    var totalKM = 0.0
    var tarifa_minuto = 0.0
    var total_minutos = 0
    var total = 0.0
    var segundaTarifa =0.0
    var base = 0.0
    var marca: String? = null
    var modelo: String? = null
    var color: String? = null
    var placa: String? = null
    var coordenadaCancelacion: GeoPoint?=null
    var cancelo:String?=null
    var horaCancelacion: Date?=null
    var documentId: String?=null
    var id_viaje:String? = null
    var direccionFinViaje: String? = null
    var direccionFinVaiajeCalle: String? = null
    var ubicacionCalle: String? = null
    var destinoCalle: String? = null
    var comentariosAlConductor: String? = null
    var comentariosAlPasajero: String? = null
    var coordenadaFinViaje: GeoPoint?=null
    var coordenadaInicioViaje: GeoPoint?=null
    var isFinDentroRadio: Boolean = false

    var pasajeroID: String? = null
    var conductorID: String? = null
    lateinit var status: String
    lateinit var coordenadasOrigenPasajero: GeoPoint
    var coordenadasDestinoPasajero: GeoPoint?=null
    var destinoPasajero: String? = null
    var ubicacionPasajero: String? = null

    var ratingCliente = 0
    var ratingConductor = 0
    var isEscuchandoCancelado: Boolean = false

    var coordenadasSolicitud: GeoPoint ?= null

    constructor()

    constructor(pasajeroID: String?) {
        this.pasajeroID = pasajeroID
    }

    /**
     * Sets only the listed fields; fares, times, vehicle, cancellation and address fields keep
     * their defaults of 0.0, 0, false or null.
     */
    constructor(
        pasajeroID: String?,
        conductorID: String?,
        status: String,
        coordenadasOrigenPasajero: GeoPoint,
        coordenadasDestinoPasajero: GeoPoint?,
        destinoPasajero: String?,
        ubicacionPasajero: String?,
        ratingCliente: Int,
        ratingConductor: Int
    ) {
        this.pasajeroID = pasajeroID
        this.conductorID = conductorID
        this.status = status
        this.coordenadasOrigenPasajero = coordenadasOrigenPasajero
        this.coordenadasDestinoPasajero = coordenadasDestinoPasajero
        this.destinoPasajero = destinoPasajero
        this.ubicacionPasajero = ubicacionPasajero
        this.ratingCliente = ratingCliente
        this.ratingConductor = ratingConductor
    }
}
