/*
 * Turns each snapshot of the ticket index document into a new ticket list sorted newest first,
 * then installs a new adapter on the activity. Each field of the document holds one ticket as a
 * map with fecha_registro, id_ticket, asunto and status. On an error the listener only logs it,
 * and the list on screen stays as it was.
 */
package tickets.listado

import android.util.Log

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

import modelo.Ticket

class TicketsSnapshotListener( val tikets: ListadoTikets) : EventListener<DocumentSnapshot>{
    override fun onEvent(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        if( error != null ){
            Log.e("error", "Listen failed!", error)
            return
        }
        Log.e("Consulta", "Listado_Tickets Pasajero")
        // A null snapshot with no error leaves the list unchanged.
        if( value != null ){
            // A new list, not a cleared one, so the adapter from the previous snapshot keeps its
            // own data.
            tikets.arrTickets = ArrayList()
            (value.data)?.forEach {
                    //por cada elemento del listado
                val ticket = Ticket()
                // A field whose value is not a map throws ClassCastException here.
                val datosTicket = it.value as HashMap<String , Any>
                // If fecha_registro is missing, the !! on the next line throws and the rest of the
                // snapshot is not processed.
                val fecha = datosTicket["fecha_registro"] as Timestamp?
                ticket.fecha_registro = fecha!!.toDate()
                ticket.documentId = datosTicket["id_ticket"] as String
                ticket.asunto = datosTicket["asunto"] as String
                // Firestore returns whole numbers as Long, so the value is narrowed to Int.
                ticket.status = (datosTicket["status"] as Long).toInt()

                tikets.arrTickets.add(ticket)
            }
            tikets.arrTickets.sortWith(TicketFechaComparator)
            tikets.adapter = AdapterListadoTickets(tikets.arrTickets , tikets.applicationContext)
            tikets.recyclerTickets.adapter = tikets.adapter
            // The click listener is set again for each snapshot because the adapter is replaced
            // each time.
            tikets.adapter.setOnClickListener(TicketClickListener(this , value))
        }
    }
}
