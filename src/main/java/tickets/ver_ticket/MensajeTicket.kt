package tickets.ver_ticket

import java.io.Serializable
import java.util.Date

/**
 * One message of a ticket, stored under the ticket's "mensajes" map. email is the sender's
 * address; messages from the executive carry another address or none.
 */
class MensajeTicket : Serializable {
    /**
     * Serializable, so a message can be passed in an Intent or a Bundle.
     */
    var id: String? = null
    var texto: String? = null
    var email: String? = null
    var fecha_registro: Date? = null
}
