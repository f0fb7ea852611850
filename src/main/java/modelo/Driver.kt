/*
 * Holds a driver profile as a mutable bean with a no-argument constructor, so a Firestore-style
 * mapper can build it and then fill each property. Counters and the rating start at zero, and
 * optional text fields start at null.
 */
package modelo

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

class Driver {
    /**
     * Reading nombre, correo or plataforma before assigning them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nombre: String
    var apellidoPaterno: String? = null
    var password: String? = null
    var celular: String? = null
    var foto_perfil: String? = null
    lateinit var correo: String
    var direccion: String? = null
    var tarjeta: String? = null
    var documentos_auto: Boolean = false
    var documentos_conductor: Boolean = false
    var token: String? = null
    var uuid: String? = null
    lateinit var plataforma: String
    var token_sesion: String? = null
    var rating = 0.0
    var viajes_calificados = 0
    var auto_predeterminado: String? = null
    var viajes_completados = 0
    var navegador = 0
    var viaje_actual: String? = null
    var viajes_cancelados = 0
    var banco: String? = null

    @ServerTimestamp
    var fecha_registro: Date? = null

    /**
     * Firestore writes the server time into this field when it is null on write.
     */
    @ServerTimestamp
    var statusDisponible: Date? = null
    /**
     * Only this class can set this value, and it stays null until then.
     */
    var horaCancelacion: Date? = null
        private set

    constructor()
}
