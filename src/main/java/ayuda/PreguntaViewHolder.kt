/*
 * Draws the group row of the question list: it shows a ModeloPregunta's question text and switches
 * the arrow icon and divider when the library expands or collapses the group.
 */
package ayuda

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder
import mx.valrofen.appzounyrider.R

class PreguntaViewHolder( itemView: View, var activity: Activity) :GroupViewHolder(itemView) {

   /**
    * All three views must exist in the inflated layout, since the lookups run at construction.
    */
   var lblPregunta:TextView = itemView.findViewById(R.id.lblPregunta)
   var imgUpDown:ImageView = itemView.findViewById(R.id.imgUpDown)
   var divider:View = itemView.findViewById(R.id.divider)

   /**
    * The expanded state shows arrow_down and the divider, and collapse reverses both, so the two
    * methods must stay symmetric.
    */
   override fun expand() {
      imgUpDown.setImageDrawable(activity.resources.getDrawable(R.drawable.arrow_down))
      divider.visibility = View.VISIBLE
      Log.i("Adapter","expand")
   }

   override fun collapse() {
      Log.i("Adapter","collapse")
      imgUpDown.setImageDrawable(activity.resources.getDrawable(R.drawable.arrow_up))
      divider.visibility = View.GONE
   }

   fun setGroupName(group: ExpandableGroup<*>) {
      // Assumes the group is a ModeloPregunta and shows its pregunta text.
      lblPregunta.text = (group as ModeloPregunta).pregunta
   }

}
