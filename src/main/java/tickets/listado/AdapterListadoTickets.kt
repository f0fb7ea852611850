/*
 * Shows a list of Ticket objects in a RecyclerView, one item_ticket row each, with a shortened
 * ticket number, the subject and an open or closed state. The adapter itself is the click listener
 * of every row. It relays each click to one external listener, which receives only the clicked row
 * View.
 */
package tickets.listado

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import modelo.Ticket
import mx.valrofen.appzounyrider.R

class AdapterListadoTickets(private val listaDatos: ArrayList<Ticket>, applicationContext: Context) :
        RecyclerView.Adapter<AdapterListadoTickets.ViewHolderDatos>(), View.OnClickListener {
    /**
     * The single external listener; while it is null, row clicks are ignored.
     */
    private var listener: View.OnClickListener? = null
    /**
     * Used only to load the status drawables in onBindViewHolder.
     */
    var context: Context = applicationContext


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterListadoTickets.ViewHolderDatos {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, null, false)
        // Every row shares this adapter as its click handler. Clicks are forwarded to the listener
        // set through setOnClickListener.
        view.setOnClickListener(this)
        return ViewHolderDatos(view)
    }

    override fun onBindViewHolder(holder: AdapterListadoTickets.ViewHolderDatos, position: Int) {
        // The ticket number is the part of documentId before its first hyphen, so "ab12-xyz" shows
        // "#ab12". With no hyphen, or with a hyphen at index 0 where the prefix would be empty,
        // the whole id is shown, so "-x" shows "#-x".
        var guion = listaDatos.get(position).documentId.indexOf("-")
        Log.e("x",""+guion)

        if (guion != -1 && guion != 0) {
            holder.lblTicket.setText("#" + listaDatos.get(position).documentId.substring(0, guion))
        }
        else{
            holder.lblTicket.setText("#" + listaDatos.get(position).documentId)
        }
        holder.lblDescripcion.setText(listaDatos.get(position).asunto)

        // Status 0 means open, and any other value is shown as closed.
        if(listaDatos.get(position).status == 0 ) {
            holder.imgStatus.setImageDrawable(context.resources.getDrawable(R.drawable.icn_abierto))
            holder.lblStatus.setText("Abierto")
        }else{
            holder.imgStatus.setImageDrawable(context.resources.getDrawable(R.drawable.icn_cerrado))
            holder.lblStatus.setText("Cerrado")
        }

    }

    override fun getItemCount(): Int {
        return listaDatos.size
    }

    fun setOnClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        if (listener != null) {
            listener!!.onClick(v)
        }
    }

    /**
     * Looks up the row's views once when the holder is created, so binding needs no findViewById
     * calls.
     */
    inner class ViewHolderDatos(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        var lblDescripcion: TextView = itemView.findViewById(R.id.lblDescripcion)
        var lblTicket: TextView = itemView.findViewById(R.id.lblTicket)
        var lblStatus: TextView = itemView.findViewById(R.id.lblStatus)
        var imgStatus: ImageView = itemView.findViewById(R.id.imgStatus)

    }

}
