/*
 * Fare reply; Gson fills montoTotalViaje and status through reflection.
 */
package dorvelio.modelo_servicios

class Tarifa {

    var montoTotalViaje: Double = 0.0
        private set
    var status: Int = 0
        private set


}
