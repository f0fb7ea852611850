/*
 * Pairs one question with its answer, and both must be set before either is read.
 */
package modelo

class PreguntasPasajero {
    lateinit var pregunta: String
    lateinit var respuesta: String
}
