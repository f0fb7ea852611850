/*
 * Builds the expandable card list. The library calls the two create methods to inflate the group
 * and child row layouts through the activity's layout inflater. It then calls the bind methods to
 * give each row its data. A group row gets its whole ModeloExpandible for the header, and a child
 * row gets one DetalleTarjeta, picked by childIndex from that group's items, together with the
 * group. Both bind paths assume every group is a non-null ModeloExpandible.
 */
package garveria.expande_tarjeta

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

import mx.valrofen.appzounyrider.R

/**
 * Adapter for an expandable card list: each group row is a Comprimido bound from a
 * ModeloExpandible, each child row is an Expander bound from one DetalleTarjeta.
 */
class AdapterTarjetas(private val activity: Activity, groups: List<ExpandableGroup<*>>) :
    ExpandableRecyclerViewAdapter<Comprimido, Expander>(groups) {
    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): Comprimido {
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(
            R.layout.item_tarjeta, parent, false
        )
        // The activity goes to the holder so it can reach resources for the arrow drawables when
        // the row expands or collapses.
        return Comprimido(view, activity)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): Expander {
        val inflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(
            R.layout.item_tarjeta_expand, parent, false
        )
        return Expander(view)
    }

    override fun onBindChildViewHolder(
        holder: Expander,
        flatPosition: Int,
        group: ExpandableGroup<*>,
        childIndex: Int
    ) {
        // The cast requires the group to be a ModeloExpandible, otherwise a ClassCastException is
        // thrown.
        val item = (group as ModeloExpandible).items[childIndex]

        // ModeloExpandible allows null items, so a null entry at childIndex throws a
        // NullPointerException here.
        holder.onBind(item!!, group)
    }

    override fun onBindGroupViewHolder(
        holder: Comprimido,
        flatPosition: Int,
        group: ExpandableGroup<*>?
    ) {
        holder.setGroupName(group!!)
    }

}
