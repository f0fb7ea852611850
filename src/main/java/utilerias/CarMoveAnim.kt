package utilerias

import android.animation.ValueAnimator
import android.location.Location
import android.view.animation.LinearInterpolator

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Slides the car marker from its previous position to the new one, turned towards where it goes.
 */
object CarMoveAnim {

    fun carAnim(marker: Marker, inicio: LatLng, fin: LatLng?) {
        if (fin == null) return

        // results[1] is the bearing from inicio to fin, in degrees
        val resultado = FloatArray(2)
        Location.distanceBetween(inicio.latitude, inicio.longitude, fin.latitude, fin.longitude, resultado)
        // The rotation is set once, before the move, so the car turns first and then slides.
        marker.setRotation(resultado[1])

        val animator = ValueAnimator.ofFloat(0f, 1f)
        // 1000 ms with a linear interpolator gives a constant speed along the way.
        animator.setDuration(1000)
        animator.setInterpolator(LinearInterpolator())
        animator.addUpdateListener { animation ->
            val v = animation.animatedFraction
            // A straight blend of the two points. At v = 0.5, a latitude going from 19.0 to 19.2
            // gives 19.1.
            val lat = inicio.latitude + (fin.latitude - inicio.latitude) * v
            val lng = inicio.longitude + (fin.longitude - inicio.longitude) * v
            marker.setPosition(LatLng(lat, lng))
        }
        animator.start()
    }
}
