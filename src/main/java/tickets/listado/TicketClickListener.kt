/*
 * Opens the detail screen for a tapped ticket row. The listener gets the row's position in
 * recyclerTickets and picks that ticket from arrTickets. It then asks ConsultaFireBase for the
 * current user's Rider. When a non-null rider comes back, it starts VerTicket with the ticket and
 * the rider's correo as extras. Nothing happens if no user is signed in or no rider is returned.
 */
package tickets.listado

import android.content.Intent
import android.util.Log
import android.view.View

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot

import consulta.ConsultaFireBase

import modelo.Rider

import tickets.ver_ticket.VerTicket

import utilerias.MyCallback

/**
 * The snapshot listener gives access to the activity's current list, recycler and context.
 */
class TicketClickListener(private val listener:TicketsSnapshotListener, private val documentSnapshot: DocumentSnapshot) : View.OnClickListener {
    override fun onClick(v: View?) {
        val user = FirebaseAuth.getInstance().currentUser
        if( user != null ){
            // The ticket is read at the tap, so a list replaced before the reply can't change it.
            val ticket = listener.tikets.arrTickets[ listener.tikets.recyclerTickets.getChildAdapterPosition(v!!) ]
            val consultaFireBase = ConsultaFireBase()
            consultaFireBase.obtenerRider(object : MyCallback{
                override fun onCallback(value: Rider?): Rider? {
                    if( value != null ){
                        Log.e("descrip", "${ticket.asunto}")
                        val i = Intent(listener.tikets.applicationContext, VerTicket::class.java)
                        i.putExtra("ticket", ticket)
                        i.putExtra("correo", value.correo)
                        // Launched through the activity so the new screen joins that activity's
                        // task.
                        listener.tikets.startActivity(i)
                    }
                    return null
                }
            }, user.uid)

        }
    }
}
