package ayuda

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * Expandable group whose children are the answers. pregunta holds the question text shown in the
 * group row.
 */
class ModeloPregunta (title:String?,list: MutableList<ModeloRespuesta>?,var pregunta:String):ExpandableGroup<ModeloRespuesta>(title,list){
   var wa:String? = null
}
