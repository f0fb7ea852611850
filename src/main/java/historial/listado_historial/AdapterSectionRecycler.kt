/*
 * Binds trip history into a sectioned RecyclerView, where headers come from SectionHeader items
 * and each child row shows one Viaje. The library base class calls the create methods to inflate
 * section_item or item_layout, and then the bind methods for each position. Child rows use the
 * plain ChildViewHolder, so every bind looks up its views by id. Rows are recycled, so any view
 * that a bind leaves untouched keeps whatever an earlier trip set on it. Tapping a row's card
 * passes its positions and status to the ViajeSeleccionado listener.
 */
package historial.listado_historial

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.intrusoft.sectionedrecyclerview.SectionRecyclerViewAdapter
import com.squareup.picasso.Picasso
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import java.text.DecimalFormat
import modelo.Viaje
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

/**
 * sectionHeaderItemList may be null and is passed unchanged to the base class, and listener
 * receives row taps.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class AdapterSectionRecycler(context: Context, sectionHeaderItemList: List<SectionHeader>?, private val listener: ViajeSeleccionado) : SectionRecyclerViewAdapter<SectionHeader, Viaje, SectionViewHolder, ChildViewHolder>(context, sectionHeaderItemList) {

    /**
     * Assigned in init from the constructor argument, and used to inflate layouts and resolve
     * colours.
     */
    var context: Context
    override fun onCreateSectionViewHolder(sectionViewGroup: ViewGroup, viewType: Int): SectionViewHolder {
        // Inflated with attachToRoot false, because RecyclerView attaches the returned view
        // itself.
        val view = LayoutInflater.from(context)
                .inflate(R.layout.section_item, sectionViewGroup, false)
        return SectionViewHolder(view)
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): ChildViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_layout, childViewGroup, false)
        return ChildViewHolder(view)
    }

    override fun onBindSectionViewHolder(
            sectionViewHolder: SectionViewHolder,
            sectionPosition: Int,
            sectionHeader: SectionHeader
    ) {
        sectionViewHolder.name.text = sectionHeader.sectionText
    }

    /**
     * Prices use the pattern #.00, so a total of 85.5 shows as $85.50, and 0.5 shows as $.50 with
     * no leading zero.
     */
    @SuppressLint("SetTextI18n")
    @Suppress("SENSELESS_COMPARISON")
    override fun onBindChildViewHolder(
            childViewHolder: ChildViewHolder,
            sectionPosition: Int,
            childPosition: Int,
            viaje: Viaje
    ) {
        //Formato para precios
        val dec = DecimalFormat("#.00")
        // Origin and destination labels are written only when present, so a null leaves the
        // previous trip's text on a recycled row.
        if (viaje.ubicacionCalle != null) {
            childViewHolder.itemView.findViewById<TextView>(R.id.lblOrigen).text = viaje.ubicacionCalle
        }
        if (viaje.destinoCalle != null) {
            childViewHolder.itemView.findViewById<TextView>(R.id.lblDestino).text = viaje.destinoCalle
        }
        // Status matching ignores case: "Cancelado" hides the rating and shows the label with its
        // layout text, while "Fin Viaje" hides the label.
        if (viaje.status.equals("Cancelado", ignoreCase = true)) {
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = RatingBar.INVISIBLE
            childViewHolder.itemView.findViewById<TextView>(R.id.lblCancelado).visibility = TextView.VISIBLE
        } else if (viaje.status.equals("Fin Viaje", ignoreCase = true)) {
            childViewHolder.itemView.findViewById<TextView>(R.id.lblCancelado).visibility = TextView.GONE
            // Only this branch sets the colour of the total, and the other branches leave it as it
            // was.
            childViewHolder.itemView.findViewById<TextView>(R.id.lblTotal).setTextColor(context.resources.getColor(R.color.titulo))
        } else {
            // Any other status, such as "En camino", reuses the cancelled label to show the raw
            // status text.
            childViewHolder.itemView.findViewById<TextView>(R.id.lblCancelado).visibility = TextView.VISIBLE
            childViewHolder.itemView.findViewById<TextView>(R.id.lblCancelado).text = viaje.status
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = RatingBar.INVISIBLE
        }

        //mapa
        val origenPasajero = viaje.coordenadasOrigenPasajero
        val destino = viaje.coordenadasDestinoPasajero
        if (origenPasajero != null && destino != null) {
            // Center is the midpoint of origin and destination on each axis; for example
            // latitudes 19.4 and 19.6 give 19.5.
            val centroLat = (origenPasajero.latitude + destino.latitude) / 2
            val centroLng = (origenPasajero.longitude + destino.longitude) / 2

            //ORIGEN PASAJERO = PIN 2; DESTINO = PIN 1
            val mapa = "https://maps.googleapis.com/maps/api/staticmap?size=800x400&center=" + centroLat + "," + centroLng +
                    "&markers=icon:https://pins.example/markers/pin_2.png%7C" + origenPasajero.latitude + "," + origenPasajero.longitude +
                    "&markers=icon:https://pins.example/markers/pin_1.png%7C" + destino.latitude + "," + destino.longitude + "&key=" + CommonClass().KEY_DIBUJAR_RUTA
            // The map image loads only when both coordinates exist; otherwise the recycled
            // ImageView is cleared below.
            Picasso.get().load(mapa).into(childViewHolder.itemView.findViewById<ImageView>(R.id.imgMapa))
        } else {
            // A null path cancels any pending load for this ImageView and empties it.
            Picasso.get().load(null as String?).into(childViewHolder.itemView.findViewById<ImageView>(R.id.imgMapa))
        }

        //rating
        if (viaje.status.equals("Fin Viaje", ignoreCase = true)) {
            // This runs after the status block, so finished trips are the only ones whose rating
            // bar is made visible again; setIsIndicator makes it display-only.
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).visibility = RatingBar.VISIBLE
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).rating = viaje.ratingCliente.toFloat()
            childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).setIsIndicator(true)
            // The cast assumes a LayerDrawable. Index 2 is the third layer, which in the standard
            // RatingBar drawable paints the filled stars, and it is tinted with SRC_ATOP.
            val stars = childViewHolder.itemView.findViewById<RatingBar>(R.id.ratingBar).progressDrawable as LayerDrawable
            stars.getDrawable(2).setColorFilter(context.resources.getColor(R.color.colorZounyAzul), PorterDuff.Mode.SRC_ATOP)
        }

        //Total
        childViewHolder.itemView.findViewById<TextView>(R.id.lblTotal).text = "$" + dec.format(viaje.total)
        // Each bind replaces the card's previous click listener. The callback receives the
        // positions captured at bind time and the status, but not the Viaje.
        childViewHolder.itemView.findViewById<CardView>(R.id.cardView).setOnClickListener { listener.viajeSeleccionado(sectionPosition, childPosition, viaje.status) }
    }

    /**
     * The property has no initializer, so it must be set here before the base class asks for any
     * view holder.
     */
    init {
        this.context = context
    }
}
