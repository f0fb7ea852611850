package historial.listado_historial

import android.content.Context
import android.widget.ArrayAdapter
import mx.valrofen.appzounyrider.R

/**
 * Spinner adapter for the years of the trip history, shown as numbers.
 */
class AdapterAnioMes(context: Context, anios: ArrayList<Int>) :
    ArrayAdapter<Int>(context, R.layout.item_spinner, R.id.lblItem, anios)
