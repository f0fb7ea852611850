/*
 * RecyclerView adapter for a trip chat. A message whose idUsuario equals correo counts as the
 * user's own and uses chat_derecha with "Tú" and a read label; any other message uses
 * chat_izquierda with the sender's nombre. getItemViewType drives both the layout choice and the
 * binding, and the list is shown in the order the caller gives.
 */
package obmetor

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import chatViaje.ChatViajeModelo

import java.text.SimpleDateFormat
import java.util.Locale

import mx.valrofen.appzounyrider.R

/**
 * messages is kept by reference, so the owner's later changes appear only after it calls a notify
 * method on this adapter.
 */
class AdapterChatViaje(private val context: Context, private val messages: ArrayList<ChatViajeModelo>, val correo: String) : RecyclerView.Adapter<AdapterChatViaje.ViewHolder>() {

    /**
     * onCreateViewHolder and onBindViewHolder go by this type: 1 for own messages, 2 for others.
     */
    override fun getItemViewType(position: Int): Int {
        if (messages[position].idUsuario == correo) {
            return 1
        } else {
            return 2
        }
    }

    //SE CREA LA VISTA
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        var view : View? = null

        // viewType is the type of the row this holder is created for.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.chat_derecha, parent, false)
        } else {
            view = LayoutInflater.from(parent.context).inflate(R.layout.chat_izquierda, parent, false)
        }

        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (getItemViewType(position) == 1) {
            // As bound here, textViewMessage holds the sender label and textViewTime holds the
            // message text.
            holder.textViewMessage.text = "Tú"

            if (messages[position].leido){
                holder.lblLeido.text = "Leído"
            } else {
                holder.lblLeido.text = "No Leído"
            }

        } else {
            holder.textViewMessage.text = messages[position].nombre
        }

        //CONTENIDO DEL MENSAJE
        holder.textViewTime.text = messages[position].texto

        //SE CONVIERTE LA FECHA Y HORA DESDE FIREBASE
        try {
            // The pattern gives 24-hour time in the device's default time zone; if formatting
            // throws, for example on a null fechaRegistro, the error is only logged and lblFecha
            // is not set.
            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            holder.lblFecha.text = "${dateFormat.format(messages[position].fechaRegistro)}"
        }catch (Ex: Exception){
            Log.e("Error Adaptador Fecha", "  $Ex")
        }
    }

    //TAMAÑO DEL ARRAY
    override fun getItemCount(): Int {
        return messages.size
    }

    //SE TOMAN LOS CAMPOS DEL LAYOUT
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * All four views are looked up for both layouts, so chat_derecha and chat_izquierda must
         * each contain every one of these ids.
         */
        var textViewMessage: TextView = itemView.findViewById(R.id.textViewMessage)
        var textViewTime: TextView = itemView.findViewById(R.id.textViewTime)
        var lblFecha: TextView  = itemView.findViewById(R.id.lblFecha)
        val lblLeido: TextView = itemView.findViewById(R.id.lblLeido)
    }
}
