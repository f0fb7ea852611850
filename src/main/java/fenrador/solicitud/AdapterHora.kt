package fenrador.solicitud

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import mx.valrofen.appzounyrider.R

/**
 * Spinner adapter for hours (0-23) or minutes (0, 5, ... 55), shown with two digits, e.g. "05".
 */
class AdapterHora(private val context: Context, private val valores: ArrayList<Int>) : BaseAdapter() {

    override fun getCount(): Int {
        return valores.size
    }

    override fun getItem(position: Int): Any {
        return valores[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vista = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false)
        val lblItem = vista.findViewById<View>(R.id.lblItem) as TextView
        lblItem.text = String.format("%02d", valores[position])
        return vista
    }
}
