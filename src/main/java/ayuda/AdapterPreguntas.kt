/*
 * Builds the expandable question list. Each group row is a PreguntaViewHolder that shows a
 * ModeloPregunta's question, and each child row is a RespuestaViewHolder that shows one
 * ModeloRespuesta answer. The base adapter decides which rows are groups or children and calls the
 * matching create and bind methods.
 */
package ayuda

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import mx.valrofen.appzounyrider.R

class AdapterPreguntas(private val activity: Activity, groups: MutableList<out ExpandableGroup<*>>?) : ExpandableRecyclerViewAdapter<PreguntaViewHolder,RespuestaViewHolder>(groups) {

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): PreguntaViewHolder {
        // Inflates with attachToRoot false, since the RecyclerView attaches the row itself.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_pregunta, parent, false)

        return PreguntaViewHolder(view, activity)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RespuestaViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_respuesta, parent, false)

        return RespuestaViewHolder(view)
    }

    override fun onBindChildViewHolder(holder: RespuestaViewHolder, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int) {
        // Groups must be ModeloPregunta or the cast throws. AyudaPasajero gives each group exactly
        // one answer, so childIndex is 0.
        val modeloRespuesta: ModeloRespuesta = (group as ModeloPregunta).items[childIndex]!!
        holder.onBind(modeloRespuesta, group)
    }

    override fun onBindGroupViewHolder(holder: PreguntaViewHolder, flatPosition: Int, group: ExpandableGroup<*>?) {
        holder.setGroupName(group!!)
    }

}
