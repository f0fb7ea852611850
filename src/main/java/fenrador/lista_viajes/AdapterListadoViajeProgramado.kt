/*
 * Shows a list of ViajeProgramado entries in a RecyclerView, with one row per list element showing
 * the preformatted date and an origin-to-destination line. Each inflated row uses the adapter
 * itself as its click listener. The adapter passes the click to the listener set through
 * setOnClickListener, so the caller decides what a tap does.
 */
package fenrador.lista_viajes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import modelo.ViajeProgramado
import mx.valrofen.appzounyrider.R

class AdapterListadoViajeProgramado(
    private val listaDatos: ArrayList<ViajeProgramado>,
    applicationContext: Context,
) : RecyclerView.Adapter<AdapterListadoViajeProgramado.ViewHolderDatos>(), View.OnClickListener {

    private var listener: View.OnClickListener? = null
    var context: Context

    /**
     * Looks up the two labels once per inflated row, so binding only has to set their text.
     */
    inner class ViewHolderDatos(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblFechaPogramada: TextView
        var lblOrigenDestino: TextView

        init {
            lblFechaPogramada = itemView.findViewById(R.id.lblFechaPogramada)
            lblOrigenDestino = itemView.findViewById(R.id.lblOrigenDestino)
        }
    }


    override fun onBindViewHolder(holder: ViewHolderDatos, position: Int) {

        holder.lblFechaPogramada.text = listaDatos[position].fechaProgramadaFormato
        // The origin and destination streets are joined as "origin a destination".
        holder.lblOrigenDestino.text =
            listaDatos[position].ubicacionCalle + " a " + listaDatos[position].destinoCalle


    }

    fun setOnClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDatos {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fenrador, null, false)
        v.setOnClickListener(this)
        return ViewHolderDatos(v)
    }

    /**
     * Passes on the tapped row view; with no listener set, a tap does nothing.
     */
    override fun onClick(v: View) {
        if (listener != null) {
            listener!!.onClick(v)
        }
    }

    override fun getItemCount(): Int {
        return listaDatos.size
    }

    init {
        context = applicationContext
    }


}
