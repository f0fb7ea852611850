/*
 * Card record with number, expiry month and year, security code, bank, token, id, brand and
 * default flag.
 */
package modelo

class Tarjeta {
    lateinit var tarjeta: String
    var mes = 0
    var anio = 0
    var ccv = ""
    var banco: String? = null
    lateinit var tokenBeldalia: String
    lateinit var id_tarjeta: String
    lateinit var brand: String
    var predeterminado = false

    /**
     * Leaves tokenBeldalia, id_tarjeta and brand unassigned, so reading them before assignment
     * throws.
     */
    constructor(tarjeta: String, mes: Int, anio: Int, ccv: String) {
        this.tarjeta = tarjeta
        this.mes = mes
        this.anio = anio
        this.ccv = ccv
    }

    constructor()
}
