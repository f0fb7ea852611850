/*
 * Shows the menu entries as RecyclerView rows, each with a title and a bitmap. onCreateViewHolder
 * inflates a row and builds a ViewHolder that handles its own clicks. onBindViewHolder fills the
 * row from items by position. A tap passes the view and its adapter position to the shared
 * ClickListenerMenu.
 */
package cajon

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mx.valrofen.appzounyrider.R

class AdapterMenu(var items: List<ItemsMenu>, var clickListener: ClickListenerMenu, var applicationContext: Context) : RecyclerView.Adapter<AdapterMenu.ViewHolder>() {
    // Holds the most recently created view holder
    lateinit var viewHolder: ViewHolder

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_cajon, parent, false)
        // Each new holder overwrites this field, and reading it before the first row is created
        // throws.
        viewHolder = ViewHolder(vista, clickListener, applicationContext);
        return viewHolder;
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder,
                                  position: Int) {
        val menu = items[position]
        holder.titulo.text = menu.titulo;
        holder.imgMenu.setImageBitmap(menu.imagen);
    }

    class ViewHolder(vista: View, listener: ClickListenerMenu, applicationContext: Context) : RecyclerView.ViewHolder(vista), View.OnClickListener {
        var titulo: TextView = vista.findViewById(R.id.txtMenu);
        var imgMenu:ImageView = vista.findViewById(R.id.img);
        var listener:ClickListenerMenu ?=null
        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION (-1) if the row is tapped after removal but before
            // relayout.
            listener?.onClick(v,adapterPosition)
        }
        init {
            this.listener = listener;
            vista.setOnClickListener(this);
        }
    }
}
