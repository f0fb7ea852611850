package chatViaje

import java.util.Date

/**
 * One chat message of a trip, filled by ObtenerChat from a field of the Chat document.
 * id is the field's key; idUsuario is the uid of whoever sent it.
 */
class ChatViajeModelo {
    lateinit var id: String
    lateinit var fechaRegistro: Date
    lateinit var idUsuario: String
    lateinit var mando: String
    lateinit var nombre: String
    lateinit var texto: String
    /**
     * Starts false; ChatViaje sets it to true for the driver's messages it shows.
     */
    var leido = false
    var pasajeroID: String? = null
    var conductorID: String? = null
}
