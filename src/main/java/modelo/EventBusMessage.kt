package modelo

import android.location.Location
import renrivel.BuscarConductor
import com.google.android.libraries.places.api.model.Place
import com.google.firebase.firestore.GeoPoint

/**
 * Reading any lateinit field that the sender did not set throws, so receivers should only read the
 * fields they expect.
 */
class EventBusMessage {
    var codigoApp = 0
    lateinit var noTarjeta: String
    lateinit var brand: String
    var saldo_a_favor = 0.0
    var tokenBanwireopc: String? = null
    lateinit var viajeId: String
    lateinit var idViaje: String
    lateinit var idTarjeta: String
    lateinit var tokenBeldalia: String
    lateinit var coordenadaOrigenDestino: Place
    var monto = 0.0

    /// Ubicacion del conductor
    lateinit var location: Location
    var nuevaCoordenadaDriver: GeoPoint? = null
    lateinit var instancia: BuscarConductor

    /// Campo para determinar si es conductor
    /// o mensajero
    /// I -> Indefenido
    /// M -> Mensajero
    /// C -> Conductor
    var genero = "I"
}
