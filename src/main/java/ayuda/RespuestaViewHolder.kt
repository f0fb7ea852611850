/*
 * Draws the child row of the question list: on bind it shows the answer's descripcion in
 * lblRespuesta, and the name field is not displayed.
 */
package ayuda

import android.view.View
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import mx.valrofen.appzounyrider.R

class RespuestaViewHolder(itemView: View) : ChildViewHolder(itemView) {

  private val lblRespuesta:TextView = itemView.findViewById(R.id.lblRespuesta)

  fun onBind(respuesta: ModeloRespuesta, group: ExpandableGroup<*>?) {
    lblRespuesta.text =  respuesta.descripcion

  }
}
