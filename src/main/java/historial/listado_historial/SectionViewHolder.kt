/*
 * Holds the header row's TextView that shows a day section's label in the trip history list.
 */
package historial.listado_historial

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mx.valrofen.appzounyrider.R

class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var name: TextView

    init {
        name = itemView.findViewById(R.id.sectionHeader)
    }
}
