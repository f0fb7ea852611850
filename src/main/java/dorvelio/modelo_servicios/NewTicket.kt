/*
 * Ticket reply fields, set only by Gson since the setters are private.
 */
package dorvelio.modelo_servicios

class NewTicket {

    var mensaje: String? = null
        private set
    var status: Int = 0
        private set
    val id: String = ""

}
