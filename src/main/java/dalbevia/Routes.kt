/*
 * Holds a route as a list of legs, empty by default.
 */
package dalbevia

class Routes {

     var legs: ArrayList<Legs> = ArrayList<Legs>()
}
