package utilerias

import modelo.Viaje

/**
 * Receives the trip read by ConsultaFireBase.obtenerViaje (null when there is no such document).
 */
interface MyCallbackViaje {
    /**
     * viaje is null when the document does not exist; check before use.
     */
    fun onCallback(viaje: Viaje?): Viaje?
}
