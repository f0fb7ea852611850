/*
 * Wraps a nullable list of passenger questions, which the no-argument constructor leaves null.
 */
package modelo

class PreguntaIndice {
    var preguntasPasajero: ArrayList<PreguntasPasajero>? = null

    constructor()

    constructor(preguntasPasajero: ArrayList<PreguntasPasajero>?) {
        this.preguntasPasajero = preguntasPasajero
    }
}
