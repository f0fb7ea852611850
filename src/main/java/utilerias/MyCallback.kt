package utilerias

import modelo.Rider

/**
 * Receives the rider read by ConsultaFireBase.obtenerRider (null when there is no such document).
 */
interface MyCallback {
    /**
     * value is null when the document does not exist; check before use.
     */
    fun onCallback(value: Rider?): Rider?
}
