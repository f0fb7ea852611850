package historial.listado_historial

import android.content.Context
import android.widget.ArrayAdapter
import mx.valrofen.appzounyrider.R

/**
 * Spinner adapter for the month names of the trip history; position 0 is always Enero.
 */
class AdapterMes(context: Context, meses: ArrayList<String>) :
    ArrayAdapter<String>(context, R.layout.item_spinner, R.id.lblItem, meses)
