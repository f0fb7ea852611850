package historial.listado_historial

/**
 * Callback for a tapped trip, given its section and its position within it.
 */
interface ViajeSeleccionado {
    fun viajeSeleccionado(index: Int, index2: Int, name: String?)
}
