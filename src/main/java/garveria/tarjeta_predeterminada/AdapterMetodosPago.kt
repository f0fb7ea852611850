/*
 * Shows a list of payment cards in a RecyclerView. Each row gets the card number, a brand icon and
 * label picked from the card's brand, and one of two marker images depending on whether the card
 * is flagged as default. Every row view reports its clicks to the adapter, which passes them on to
 * whatever listener was last registered, so the caller must map the view back to a position
 * itself.
 */
package garveria.tarjeta_predeterminada

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import modelo.Tarjeta

import mx.valrofen.appzounyrider.R

class AdapterMetodosPago(private val listaDatos: ArrayList<Tarjeta>, var context:Context) :
        RecyclerView.Adapter<AdapterMetodosPago.ViewHolderDatos>(), View.OnClickListener {
    /**
     * Read at click time, so a listener registered after rows were created still receives their
     * clicks; while it is null, clicks are ignored.
     */
    private var listener: View.OnClickListener? = null


    inner class ViewHolderDatos(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblTarjeta: TextView
        var lblNumero: TextView
        var imgCard:ImageView
        var imgPredeterminado:ImageView

        init {
            lblTarjeta = itemView.findViewById(R.id.lblTarjeta)
            lblNumero = itemView.findViewById(R.id.lblNumero)
            imgCard = itemView.findViewById(R.id.imgCard)
            imgPredeterminado = itemView.findViewById(R.id.imgPredeterminado)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDatos {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.item_metodo_pago, null, false)
        // The adapter itself listens, not the holder, so one listener serves every row and carries
        // no position; onClick forwards only the row view.
        v.setOnClickListener(this)
        return ViewHolderDatos(v)
    }

    override fun onBindViewHolder(holder: ViewHolderDatos, position: Int) {
        holder.lblNumero.setText(listaDatos.get(position).tarjeta)
        // select_1 marks the default card and select_2 every other card; both branches load an
        // image, so a recycled row never keeps the previous card's marker.
        if(listaDatos[position].predeterminado){
            Picasso.get().load(R.drawable.select_1).into(holder.imgPredeterminado)
        }else{
            Picasso.get().load(R.drawable.select_2).into(holder.imgPredeterminado)
        }

        // Brands are compared ignoring case but otherwise exactly, so "visa" gets the Visa icon,
        // while "Master Card" with a space falls through to the "Otro" branch.
        if(listaDatos.get(position).brand.equals("Visa",ignoreCase = true)){
            Picasso.get().load(R.drawable.visa_icon).into(holder.imgCard)
            holder.lblTarjeta.setText("Visa ")
        }else if(listaDatos.get(position).brand.equals("MasterCard",ignoreCase = true)){
            Picasso.get().load(R.drawable.mastercard_icon).into(holder.imgCard)
            holder.lblTarjeta.setText("Master Card ")
        }else if(listaDatos.get(position).brand.equals("AmericanExpress",ignoreCase = true)){
            Picasso.get().load(R.drawable.amex_icon).into(holder.imgCard)
            holder.lblTarjeta.setText("American Express ")
        }else  if(listaDatos.get(position).brand.equals("Carnet",ignoreCase = true)){
            holder.lblTarjeta.setText("Carnet ")
            Picasso.get().load(R.drawable.carnet_icon).into(holder.imgCard)
        }
        else {
            Picasso.get().load(R.drawable.other_icon).into(holder.imgCard)
            holder.lblTarjeta.setText("Otro ")
        }

    }

    fun setOnClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return listaDatos.size
    }

    override fun onClick(v: View) {
        if (listener != null) {
            listener!!.onClick(v)
        }
    }


}
