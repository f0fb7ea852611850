/*
 * Holds success and failure counts, which stay at zero unless passed to the constructor.
 */
package modelo

class ResponsePush {
    var success: Int = 0
    var failure: Int = 0

    constructor()

    constructor(success: Int, failure: Int) {
        this.success = success
        this.failure = failure
    }
}
