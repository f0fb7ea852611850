/*
 * Holds the views of a card's collapsed header row and keeps them current. The library calls
 * expand and collapse when the group toggles, and these swap the arrow image and show or hide the
 * divider. setGroupName fills the header from the group's Tarjeta. The brand string picks the
 * icon, which Picasso loads into imgCard, and the label text, while the card number goes to
 * lblNumero. The activity is kept to reach resources for the arrow drawables.
 */
package garveria.expande_tarjeta

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import mx.valrofen.appzounyrider.R

class Comprimido(itemView: View, activity: Activity) : GroupViewHolder(itemView) {
    var lblNumero: TextView
    var imgUpDown: ImageView
    var lblTarjeta: TextView
    var divider: View
    var imgTarjetaPredeterminada: ImageView
    var imgCard: ImageView
    var activity: Activity

    init {
        this.activity = activity
        lblNumero = itemView.findViewById(R.id.lblNumero)
        imgUpDown = itemView.findViewById(R.id.imgUpDown)
        lblTarjeta = itemView.findViewById(R.id.lblTarjeta)
        divider = itemView.findViewById(R.id.divider)
        imgTarjetaPredeterminada = itemView.findViewById(R.id.imgTarjetaPredeterminada)
        imgCard = itemView.findViewById(R.id.imgCard)
    }

    /**
     * Expanding shows arrow_down and makes the divider visible, and collapse reverses both, so the
     * row's look follows the group's state.
     */
    override fun expand() {
        imgUpDown.setImageDrawable(activity.resources.getDrawable(R.drawable.arrow_down))
        this.divider.visibility = View.VISIBLE
        Log.i("Adapter", "expand")
    }

    override fun collapse() {
        Log.i("Adapter", "collapse")

        imgUpDown.setImageDrawable(activity.resources.getDrawable(R.drawable.arrow_up))
        this.divider.visibility = View.GONE
    }


    /**
     * Only a ModeloExpandible works here, because any other group type fails at the cast.
     */
    fun setGroupName(group: ExpandableGroup<*>) {
        val modeloExpandible = group as ModeloExpandible
        val noTarjeta = modeloExpandible.getTarjeta().tarjeta


        // Both branches set visibility because holders are recycled: without the GONE branch, a
        // row reused from a default card would keep its marker.
        imgTarjetaPredeterminada.visibility =
            if (modeloExpandible.getTarjeta().predeterminado) View.VISIBLE else View.GONE
        // tipoTargeta only carries the label text within each branch.
        var tipoTargeta = ""
        if (modeloExpandible.getTarjeta().brand != null) {
            // The brand match is exact and case-sensitive, so "visa" or "MASTERCARD" fall through
            // to the final else and show "Otro" with other_icon.
            if (modeloExpandible.getTarjeta().brand.equals("Visa")) {
                Picasso.get().load(R.drawable.visa_icon).into(imgCard)
                tipoTargeta = "Visa"
                lblTarjeta.text = tipoTargeta
            } else if (modeloExpandible.getTarjeta().brand.equals("MasterCard")) {
                Picasso.get().load(R.drawable.mastercard_icon).into(imgCard)
                tipoTargeta = "Master Card"
                lblTarjeta.text = tipoTargeta
            } else if (modeloExpandible.getTarjeta().brand.equals("AmericanExpress")) {
                Picasso.get().load(R.drawable.amex_icon).into(imgCard)
                tipoTargeta = "American Express"
                lblTarjeta.text = tipoTargeta
            } else if (modeloExpandible.getTarjeta().brand.equals("Carnet")) {
                // Carnet sets the label directly and leaves tipoTargeta empty.
                lblTarjeta.text = "Carnet"
                Picasso.get().load(R.drawable.carnet_icon).into(imgCard)
            } else {

                Picasso.get().load(R.drawable.other_icon).into(imgCard)
                tipoTargeta = "Otro"
                lblTarjeta.text = tipoTargeta
            }
        } else {
            // A null brand is handled the same way as an unrecognised one.
            Picasso.get().load(R.drawable.other_icon).into(imgCard)
            tipoTargeta = "Otro"
            lblTarjeta.text = tipoTargeta
        }

        // The card number is shown exactly as stored in Tarjeta.tarjeta, without any formatting.
        lblNumero.text = noTarjeta



    }
}
