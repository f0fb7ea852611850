/*
 * Holds a latitude and longitude pair, with each value kept as a string.
 */
package dalbevia

class Location {

    var lat  = ""
    var lng  = ""
}
