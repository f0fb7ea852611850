package modelo

/**
 * Body of a push sent through WS.enviarNotificacion: the device token it goes to and its data
 * payload as key/value pairs.
 */
class DataMessage {
    var to: String? = null
    /**
     * Values must be strings; other types have to be converted before they are put here.
     */
    var data: Map<String, String>? = null

    /**
     * The empty constructor is for serialization; both fields then start null.
     */
    constructor()

    constructor(to: String, data: Map<String, String>) {
        this.to = to
        this.data = data
    }
}
