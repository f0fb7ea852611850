/*
 * Directions leg distance. DibujaCamino reads value as meters and ignores text.
 */
package dalbevia

class Distance {
    var value:Int=0
    var text:String=""
}
