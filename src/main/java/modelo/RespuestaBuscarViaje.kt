package modelo

/***
 * Esta clase servira para poder modelar la respuesta de la api al momento de buscar un viaje
 */
class RespuestaBuscarViaje {
    /**
     * Since this is a val initialized to -1, its getter always returns -1 here.
     */
    val status = -1
    var data: Data? = null
        private set
    var error: String? = null
        private set
}
