package historial.listado_historial

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import mx.valrofen.appzounyrider.R

/**
 * Spinner adapter for the years of the trip history, shown as numbers.
 */
class AdapterAnioMes(private val context: Context, private val anios: ArrayList<Int>) : BaseAdapter() {

    override fun getCount(): Int {
        return anios.size
    }

    override fun getItem(position: Int): Any {
        return anios[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vista = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false)
        val lblItem = vista.findViewById<View>(R.id.lblItem) as TextView
        lblItem.text = anios[position].toString()
        return vista
    }
}
