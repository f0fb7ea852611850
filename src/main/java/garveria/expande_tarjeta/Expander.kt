/*
 * Binds one card's description and expiry date into a child row and wires its two text actions,
 * delete and set default. Each action hands the DetalleTarjeta to a new FuncionesFormaPago. Both
 * listeners are replaced on every bind, so a recycled row always acts on the card it currently
 * shows.
 */
package garveria.expande_tarjeta

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.TextView

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

import garveria.FormasPago
import garveria.FuncionesFormaPago

import mx.valrofen.appzounyrider.R

class Expander(itemView: View) : ChildViewHolder(itemView) {
    private val lblTarjeta2: TextView
    val lblEsablecerPredeterminada: TextView

    private val lblValidoHasta: TextView
    private val lblEliminarTarjeta: TextView


    init {
        lblTarjeta2 = itemView.findViewById(R.id.lblTarjeta2)
        lblEsablecerPredeterminada =
            itemView.findViewById(R.id.lblEsablecerPredeterminada)
        lblValidoHasta = itemView.findViewById(R.id.lblValidoHasta)
        lblEliminarTarjeta = itemView.findViewById(R.id.lblEliminarTarjeta)

    }

    fun onBind(tarjeta: DetalleTarjeta, group: ExpandableGroup<*>?) {
        lblTarjeta2.text = tarjeta.descripcion
        lblValidoHasta.text = tarjeta.fechaVencimiento
        lblEliminarTarjeta.setOnClickListener {

            // Reading documentID works only on an instance built with the full constructor,
            // because it is lateinit.
            Log.e("Tarjeta", "" + tarjeta.documentID)
            // When clicked, FormasPago.formasPago must hold an Activity, or the cast throws.
            FuncionesFormaPago().mostrarEliminar(FormasPago.formasPago as Activity, tarjeta)
        }
        lblEsablecerPredeterminada.setOnClickListener {
            Log.e("establecer", "predeterminada " + tarjeta.documentID)
            // The documentID is passed in addition to the whole card object.
            FuncionesFormaPago().establecerPredeterminado(tarjeta.documentID, tarjeta)

        }

    }
}
