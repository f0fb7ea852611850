/*
 * Holds an id that only this class can assign; RespuestaBuscarViaje uses it as its response data.
 */
package modelo

class Data {
    var id: String? = null
        private set
}
