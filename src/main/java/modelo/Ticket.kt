/*
 * Serializable data holder for a ticket, with its messages kept in a mutable map keyed by string.
 */
package modelo

import tickets.ver_ticket.MensajeTicket
import java.io.Serializable
import java.util.Date
import java.util.HashMap

class Ticket(
    var asunto: String?,
    var descripcion: String?,
    var status: Int,
    var perfil: String?
) : Serializable
{
    // No-argument form leaves the text fields null and status at 0.
    constructor() : this(null, null, 0, null)

    var id: String? = null
    lateinit var documentId: String
    lateinit var fecha_registro: Date
    val mensajes: MutableMap<String, MensajeTicket> = HashMap()
}
