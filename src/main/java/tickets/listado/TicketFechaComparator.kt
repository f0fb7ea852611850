package tickets.listado

import modelo.Ticket

// Orders tickets from the most recent registration date to the oldest
object TicketFechaComparator : Comparator<Ticket>{
    /**
     * Descending by fecha_registro; if either date is null the pair counts as equal.
     */
    override fun compare(ticket: Ticket,ticket1: Ticket): Int {
        return if (ticket1.fecha_registro != null && ticket.fecha_registro != null){
            ticket1.fecha_registro!!.compareTo(ticket.fecha_registro!!)
        }else{
            0
        }
    }

}
