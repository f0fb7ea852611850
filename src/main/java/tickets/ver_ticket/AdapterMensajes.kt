/*
 * Shows a ticket's chat messages in a RecyclerView, one of two row layouts per message depending
 * on its sender. getItemViewType returns 1 when a message's email matches correo and 2 otherwise.
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills in the sender
 * label, the text and the date.
 */
package tickets.ver_ticket

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import mx.valrofen.appzounyrider.R

class AdapterMensajes(
    private val context: Context,
    private val messages: ArrayList<MensajeTicket>,
    val correo: String
) :
    RecyclerView.Adapter<AdapterMensajes.ViewHolder>() {

    /**
     * Holds only the type computed by the latest getItemViewType call, which overwrites it each
     * time.
     */
    private var tipoVista = 0;

    // 1 = message sent by this user, 2 = message from the executive
    override fun getItemViewType(position: Int):
            Int {
        // Case-sensitive match, so an email differing from correo only in letter case is treated
        // as type 2.
        tipoVista = if (messages[position].email.equals(
                correo
            )
        ) {
            1
        } else {
            2
        }
        return tipoVista
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        // Any type other than 1 falls through to the left-side layout.
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.chat_derecha, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.chat_izquierda, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // itemViewType is the value getItemViewType gave for this row, so the label matches the
        // inflated layout.
        if (holder.itemViewType == 1) {
            holder.textViewMessage.text = correo
        } else {
            holder.textViewMessage.text = "Ejecutivo"
        }
        // textViewTime receives the message body, not a time.
        holder.textViewTime.text = messages[position].texto
        try {
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            // With a null date lblFecha is cleared, so a recycled holder doesn't keep the previous
            // row's date.
            if (messages[position].fecha_registro != null) {
                holder.lblFecha.text = "${format.format(messages
                    .get(position).fecha_registro)}"
            } else {
                holder.lblFecha.text = ""
            }
        } catch (e: Exception) {
            // A formatting failure is only logged, so lblFecha keeps whatever text it had before.
            Log.e("Error Adaptador Fecha", "  $e")
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Both layouts must define all three ids, because one holder class serves both view types.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var textViewMessage: TextView =
            itemView.findViewById(R.id.textViewMessage)
        var textViewTime: TextView =
            itemView.findViewById(R.id.textViewTime)
        var lblFecha: TextView =
            itemView.findViewById(R.id.lblFecha)
    }
}
