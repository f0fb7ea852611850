/*
 * Group model that pairs a header Tarjeta with its DetalleTarjeta children, and passes id to
 * ExpandableGroup as the group title.
 */
package garveria.expande_tarjeta

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

import modelo.Tarjeta

class ModeloExpandible(id: String, items: List<DetalleTarjeta?>?,tarjeta: Tarjeta) :
    ExpandableGroup<DetalleTarjeta?>(id, items) {

    var tarjetaGrupo: Tarjeta = tarjeta
    var id: String = id
    var wa: String? = null

    fun getTarjeta(): Tarjeta {
        return tarjetaGrupo
    }

    /**
     * Replacing the Tarjeta does not redraw anything, so the header changes only after the row is
     * bound again.
     */
    fun setTarjeta(tarjetaGrupo: Tarjeta) {
        this.tarjetaGrupo = tarjetaGrupo
    }


}
