package historial.listado_historial

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import mx.valrofen.appzounyrider.R

/**
 * Spinner adapter for the month names of the trip history; position 0 is always Enero.
 */
class AdapterMes(private val context: Context, private val meses: ArrayList<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return meses.size
    }

    override fun getItem(position: Int): Any {
        return meses[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vista = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false)
        val lblItem = vista.findViewById<View>(R.id.lblItem) as TextView
        lblItem.text = meses[position]
        return vista
    }
}
