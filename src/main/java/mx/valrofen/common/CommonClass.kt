package mx.valrofen.common

import android.location.Location

/**
 * Holds string keys and a map key as instance properties, so every CommonClass() creates fresh
 * copies of the same values rather than sharing state.
 */
class CommonClass {
    //tipo de vehículo
    var COLORES: String = "Colores"
    var CATALOGOS: String = "Catalogos"

    //dirección del conductor
    var DRIVER_DIRECCION: String = "direccion"

    //Documentación personal
    var DOCUMENTACION_CONDUCTOR: String = "DocumentacionPersonal"

    //preguntas de seguridad de los conductores
    var PREGUNTAS_CONDUCTOR: String = "Preguntas"
    var PREGUNTAS_PASAJERO: String = "PreguntasPasajero"
    var TARJETAS_PASAJERO: String = "Tarjetas"

    //Conductores en viaje
    var CONDUCTORESENVIAJE: String = "ConductoresEnViaje"
    var hola: String = "Hola a todes "

    //conductores activos
    val CONDUCTORESACTIVOS: String = "ConductoresActivos"

    //viajes
    var VIAJES: String = "Viajes"

    //Usuario
    var correo: String = "correo"
    var password: String = "password"

    //Modelo
    var CONDUCTORES: String = "Conductores"
    var PASAJEROS: String = "Pasajeros"

    //Marcas
    var MARCAS: String = "Marcas"

    //Autos
    var AUTOS: String = "Autos"

    //documentacion del automovil
    var DOCUMENTACION_VEHICULAR: String = "DocumentacionVehicular"

    //tickets
    var TICKETS: String = "Tickets"

    //alertas
    var ALERTAS: String= "Alertas"

    //DIBUJAR RUTA
    //Obtener key
    var KEY_DIBUJAR_RUTA = "YOUR_GOOGLE_MAPS_API_KEY"




    /**
     * Shared across all instances and set elsewhere; reading either one before it has been
     * assigned throws UninitializedPropertyAccessException.
     */
    companion object {
        //Last Location
        lateinit var lastlocationDriver: Location
        lateinit var lastlocationRider: Location
    }
}
