/*
 * Mutable reply holder; reading token before assignment throws
 * UninitializedPropertyAccessException.
 */
package beldalia.modelo

class RespuestaBnwire {
    var error: String? = null
    var id: String? = null
    lateinit var token: String
    var task: String? = null
    var isResult: Boolean = false
    var isExists: Boolean = false
    var card: Card? = null
}
