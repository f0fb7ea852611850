package utilerias

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import modelo.EventBusMessage

import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

import splash.NotificacionGPS

/**
 * Asks the location permission and follows the rider's location: each new location is kept in
 * CommonClass.lastlocationRider and posted on the EventBus with code 10.
 * codigo is the request code of the permission request.
 */
class PermisoUbicacion(private val activity: Activity, private val context: Context, private val codigo: Int) : LocationListener {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var siguiendo = false

    fun validarPermisoUbicacion() {
        // Only FINE is checked, so when only coarse was granted the permission is requested again.
        if (tienePermiso()) {
            iniciarUbicacion()
        } else {
            // Updates start in resume() once the permission dialog closes with the permission granted.
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), codigo)
        }
    }

    private fun tienePermiso(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun iniciarUbicacion() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The dialog only prompts the user; updates are requested anyway and GPS ones arrive
            // once it is turned on.
            NotificacionGPS().mostrarDialogGPS(activity)
        }
        val proveedores = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.allProviders.contains(it) }
        for (proveedor in proveedores) {
            // Every second with no minimum distance. Both providers report to this same listener,
            // so their updates interleave.
            locationManager.requestLocationUpdates(proveedor, 1000L, 0f, this)
        }
        // siguiendo keeps resume() from registering a second time.
        siguiendo = true

        // The newest known location is used right away, before the first update arrives.
        val ultima = proveedores.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (ultima != null) {
            onLocationChanged(ultima)
        }
    }

    override fun onLocationChanged(location: Location) {
        Log.e("PermisoUbicacion", "" + location.latitude + "," + location.longitude)
        CommonClass.lastlocationRider = location
        val data = EventBusMessage()
        // Code 10 tells EventBus subscribers that this message carries the rider's location.
        data.codigoApp = 10
        data.location = location
        EventBus.getDefault().post(data)
    }

    // Declared for devices before Android 11, where these methods have no default body.
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    fun stop() {
        // Removes this listener from every provider at once.
        locationManager.removeUpdates(this)
        siguiendo = false
    }

    fun resume() {
        // Restarts after stop() or after the permission is granted, and does nothing while already
        // following or without permission.
        if (!siguiendo && tienePermiso()) {
            iniciarUbicacion()
        }
    }
}
