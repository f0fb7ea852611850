package fenrador.solicitud

import android.content.Context
import android.widget.ArrayAdapter
import mx.valrofen.appzounyrider.R

/**
 * Spinner adapter for hours (0-23) or minutes (0, 5, ... 55), shown with two digits, e.g. "05".
 */
class AdapterHora(context: Context, valores: ArrayList<Int>) :
    ArrayAdapter<String>(context, R.layout.item_spinner, R.id.lblItem, valores.map { String.format("%02d", it) })
