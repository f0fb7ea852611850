/*
 * Holds a rider profile as a mutable bean that a Firestore-style mapper can create through the
 * empty constructor and fill by property. Counters, rating and both balances start at zero.
 * Optional fields start at null, and fecha_registro receives server time when it is written as
 * null.
 */
package modelo

import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

class Rider {
    /**
     * nombre, apellidoPaterno, correo, celular and genero_conductor throw
     * UninitializedPropertyAccessException if read before assignment.
     */
    lateinit var nombre: String
    lateinit var apellidoPaterno: String
    var apellidoMaterno: String? = null
    lateinit var correo: String
    var sexo: String? = null
    lateinit var celular: String
    var foto_perfil: String? = null
    var password: String? = null
    var direccion: String? = null
    var tarjeta: String? = null
    var token: String? = null
    var uuid: String? = null
    var brand: String? = null
    var token_sesion: String? = null
    var tokenBeldalia: String? = null
    var rating = 0
    var viajes_cancelados = 0
    var viaje_actual: String? = null
    var conductor_actual: String? = null
    var viajes_calificados = 0
    var saldo_a_favor = 0.0
    var viajes_completados = 0
    var saldo = 0.0

    /// Este campo define si el pasajero es mensajero o conductor
    lateinit var genero_conductor: String

    @ServerTimestamp
    var fecha_registro: Date? = null
        private set

    constructor()
}
