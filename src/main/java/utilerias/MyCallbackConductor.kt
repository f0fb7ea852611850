package utilerias

import modelo.Driver

/**
 * Receives the driver read by ConsultaFireBase.obtenerConductor (null when there is no such document).
 */
interface MyCallbackConductor {
    /**
     * value is null when the document does not exist; check before use.
     */
    fun onCallback(value: Driver?): Driver?
}
