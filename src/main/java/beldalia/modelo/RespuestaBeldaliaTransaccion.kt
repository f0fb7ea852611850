package beldalia.modelo

/**
 * Gateway answer to a payment: id_transaction is set only when the charge went through, error
 * otherwise.
 */
class RespuestaBeldaliaTransaccion {
    var id_transaction: String? = null
    var error: ErrorTransaccion? = null
}

/**
 * Details of a refused charge; code, message and detail may each be null.
 */
class ErrorTransaccion {
    var code: String? = null
    var message: String? = null
    var detail: String? = null
}
