/*
 * Requests a driving route between two points from the Google Directions web service, decodes the
 * step polylines into coordinates and draws them as one blue line on the map. dibujar builds the
 * URL and starts GetDirection, which fetches and parses the JSON off the main thread and stores
 * duration and distance in this object's fields. It then updates the label and the map on the main
 * thread. The companion polyLine is shared by all instances, so every finished drawing first
 * removes whichever line was added last.
 */
package dalbevia

import android.graphics.Color
import android.os.AsyncTask
import android.util.Log
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import mx.valrofen.common.CommonClass
import okhttp3.OkHttpClient

class DibujaCamino(origen: LatLng, destino: LatLng, gmap: GoogleMap, lblTiempoConductor: TextView, agregarLinea: Boolean) {
    var origen: LatLng = origen
    var destino: LatLng = destino
    var googleMap: GoogleMap = gmap
    var agregarLinea = agregarLinea
    /**
     * These three values are filled by GetDirection from the first route's first leg, and they
     * keep their previous values if the request or parsing fails.
     */
    var kmEstimado: Double = 0.0
    var tiempoEstimado: Int = 0
    var tiempoEstimadoSegundos: Int = 0
    var lblTiempoConductor: TextView = lblTiempoConductor

    companion object {
        /**
         * Shared across all instances, it holds the last added line. It is not cleared after
         * removal.
         */
        var polyLine: Polyline? = null
    }

    fun dibujar() {
        val url = getDirectionURL(origen, destino)
        Log.e("GoogleMapMapaPasajero", "URL : $url")
        // Each call starts a new task, and whichever task finishes last leaves its line on the
        // map.
        GetDirection(url).execute()
    }

    fun getDirectionURL(origin: LatLng, dest: LatLng): String {
        // The base comes from the system property ws.rutas.url when it is set. It must end with a
        // slash because the path is appended to it directly.
        return System.getProperty("ws.rutas.url", "https://maps.googleapis.com/") + "maps/api/directions/json?origin=${origin.latitude},${origin.longitude}&destination=${dest.latitude},${dest.longitude}&sensor=false&mode=driving&key=${CommonClass().KEY_DIBUJAR_RUTA}"
    }

    private inner class GetDirection(val url: String) : AsyncTask<Void, Void, List<List<LatLng>>>() {

        override fun doInBackground(vararg params: Void?): List<List<LatLng>> {
            val client = OkHttpClient()
            val request = okhttp3.Request.Builder()
                    .url(url)
                    .build()
            val result = ArrayList<List<LatLng>>()
            try {
                val response = client.newCall(request).execute()
                val data = response.body()!!.string()
                val respObj = Gson().fromJson(data, GoogleMapDTO::class.java)

                val path = ArrayList<LatLng>()
                // Integer division truncates, so 659 seconds becomes 10 minutes while
                // tiempoEstimadoSegundos keeps 659. A distance of 12345 m gives kmEstimado 12.345.
                // An empty routes or legs array throws here, and the catch leaves result empty.
                tiempoEstimado = respObj.routes[0].legs[0].duration.value / 60
                kmEstimado = respObj.routes[0].legs[0].distance.value.toDouble() / 1000
                tiempoEstimadoSegundos = respObj.routes[0].legs[0].duration.value
                Log.e("distancia", respObj.routes[0].legs[0].distance.value.toString())
                Log.e("duration", respObj.routes[0].legs[0].duration.value.toString())
                // Step polylines are concatenated in order into a single path, so result holds at
                // most one list.
                for (i in 0..(respObj.routes[0].legs[0].steps).size - 1) {
                    path.addAll(decodePolyline(respObj.routes[0].legs[0].steps[i].polyline.points))
                }
                result.add(path)


            } catch (e: Exception) {
                // Any network, parsing or indexing failure is printed and an empty list is
                // returned, so onPostExecute still runs.
                e.printStackTrace()
            }
            return result
        }

        override fun onPostExecute(result: List<List<LatLng>>) {
            // Width, color and geodesic are set again on every iteration. With an empty result the
            // options hold no points.
            val lineOptions = PolylineOptions()
            for (i in result.indices) {
                lineOptions.addAll(result[i])
                lineOptions.width(10f)
                lineOptions.color(Color.BLUE)
                lineOptions.geodesic(true)
            }

            lblTiempoConductor.text = "Llegada en: ${tiempoEstimado} Min"

            // The previous line is removed even when agregarLinea is false, so false clears the
            // route without drawing a new one.
            if (polyLine != null) {
                Log.e("polyLine", "polyLine no es null")
                polyLine?.remove()
            } else {
                Log.e("polyLine", "polyLine si es null")
            }

            if (agregarLinea) {

                polyLine = googleMap.addPolyline(lineOptions)
            }

        }
    }

    // Decodes an encoded polyline string into its list of coordinates
    fun decodePolyline(encoded: String): List<LatLng> {

        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        // Each point is two variable-length numbers, a latitude delta and then a longitude delta,
        // in the encoded polyline format. Each character minus 63 gives 5 bits, least significant
        // chunk first, and 0x20 marks that more chunks follow.
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The lowest bit carries the sign: result 2 gives +1, result 3 gives -2 and result 1
            // gives -1, in units of 1e-5 degrees.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // Deltas accumulate, so each point is relative to the one before it. A running total
            // of 3850000 becomes 38.5 degrees.
            val latLng = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            poly.add(latLng)
        }

        return poly
    }
}
