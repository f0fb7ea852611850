/*
 * Directions leg duration. DibujaCamino reads value as seconds and ignores text.
 */
package dalbevia

class Duration {
    var value:Int=0
    var text:String=""
}
