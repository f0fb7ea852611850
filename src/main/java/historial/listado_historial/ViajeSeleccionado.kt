/*
 * Callback for a tapped trip, given its section and its position within that section.
 */
package historial.listado_historial

interface ViajeSeleccionado {
    fun viajeSeleccionado(posicionSeccion: Int, posicionViaje: Int, status: String?)
}
