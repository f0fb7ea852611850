/*
 * Holds polyline points as a single string, empty by default.
 */
package dalbevia

class PolyLine {
    var points: String = ""
}
