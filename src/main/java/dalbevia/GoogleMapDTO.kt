/*
 * Gson root for the directions JSON. routes stays empty if its key is absent.
 */
package dalbevia

class GoogleMapDTO {
    var routes = ArrayList<Routes>()
}
