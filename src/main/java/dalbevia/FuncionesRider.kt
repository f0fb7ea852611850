/*
 * Groups helpers for the rider screens: mapping gender codes and card brands to drawable ids,
 * locking or unlocking the navigation drawer held in CajonActivity's static fields, reverse
 * geocoding a coordinate into text, and starting a trip request. The geocoding helpers report null
 * input, empty results and the exceptions they catch as readable strings rather than throwing.
 * pedirZouny checks the fare and the signed-in user, loads the Rider through ConsultaFireBase's
 * callback, then posts a sticky EventBus message and opens BuscarConductor. It keeps the request
 * button disabled while it waits and re-enables it on each path that does not start the activity.
 */
package dalbevia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import renrivel.BuscarConductor
import cajon.CajonActivity
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import consulta.ConsultaFireBase
import modelo.EventBusMessage
import modelo.Rider
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import org.greenrobot.eventbus.EventBus
import pantallas.SinTarjetaPredeterminada
import dorvelio.TarifaViaje
import utilerias.MyCallback
import java.io.IOException
import java.util.Locale

class FuncionesRider {

    fun generoSeleccionado(genero: String): Int {

        // The match is exact and case-sensitive. Only "H" and "M" are recognised, so "h" or an
        // empty string gets the undefined icon.
        return if (genero.equals("H")) {
            R.drawable.icn_genero_hombre
        } else if (genero.equals("M")) {
            R.drawable.icn_genero_mujer
        } else {
            R.drawable.icn_genero_indefinido
        }
    }

    fun imagenTarjeta(brand: String): Int {

        // The comparison ignores case, so "VISA" matches. A spaced name such as "American Express"
        // does not match and gets the generic icon.
        return if (brand.equals("Visa", true)) {
            R.drawable.visa_icon
        } else if (brand.equals("MasterCard", true)) {
            R.drawable.mastercard_icon
        } else if (brand.equals("AmericanExpress", true)) {
            R.drawable.amex_icon

        } else if (brand.equals("Carnet", true)) {
            R.drawable.carnet_icon
        } else {
            R.drawable.other_icon
        }

    }

    /**
     * Reads CajonActivity's static drawerLayout and toolbar, so that activity must have set them
     * first. Unlocking also restores the menu icon.
     */
    fun lockModeUnlicked(){
        CajonActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        CajonActivity.toolbar.setNavigationIcon(R.drawable.menu)
    }
    /**
     * Locking the drawer closed also removes the navigation icon, so the toolbar offers no way to
     * open it.
     */
    fun LOCK_MODE_LOCKED_CLOSED(){
        CajonActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        CajonActivity.toolbar.setNavigationIcon(null)
    }
    /**
     * Returns the first address line for the coordinate. A null coordinate and a lookup with no
     * result give the same error text. An IOException from the geocoder shows a toast and returns
     * its text prefixed with "Error". Other exception types are not caught here.
     */
    fun obtenerDireccion(ubicacion: LatLng?, activity: Activity?): String {

        var strAdd = ""
        if (ubicacion != null) {
            try {
                val geocoder = Geocoder(activity, Locale.getDefault())
                val addresses = geocoder.getFromLocation(
                        ubicacion.latitude, ubicacion.longitude, 1)
                strAdd = addresses.firstOrNull()?.getAddressLine(0) ?: "Error , Ubicación no encontrada"
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                strAdd = "Error $e"
            }

        } else {
            strAdd = "Error , Ubicación no encontrada"
        }
        return strAdd;

    }

    /**
     * Returns only the street name of the first result. Any exception, not just IOException,
     * yields "Error 323", and null input yields its own message, so callers must inspect the text
     * to tell success from failure.
     */
    fun getStreet(coordenada: LatLng?, activity: FragmentActivity?): String {
        var address = ""
        if (coordenada != null) {
            try {
                val geocoder = Geocoder(activity, Locale.getDefault())
                val addresses = geocoder.getFromLocation(
                        coordenada.latitude, coordenada.longitude, 1)
                if (addresses != null) {
                    if (addresses.size > 0) {
                        address = addresses.get(0).getThoroughfare()
                    } else {
                        address = "Ubicación no enontrada"
                    }
                } else {
                    address = "Ubicación no enontrada"
                }
            } catch (e: Exception) {
                address = "Error 323"
            }

        } else {
            address = "Corrdenada null"
        }

        return address
    }

    /**
     * The text and Button parameters are only forwarded as extras or toggled. Only tarifa,
     * destinoPasajero and origenPasajero are inspected.
     */
    fun pedirZouny(tarifa: TarifaViaje?, destinoPasajero: LatLng?, origenPasajero: LatLng?, activity: Activity?, context: Context, ubicacionPasajero: String, destinoPasajerotxt: String, destinoCalle: String, ubicacionCalle: String, btnPedirZounyOk: Button) {
        var monto = 0.0
        var km_estimado = 0.0
        var tiempoEstimado = 0
        // Three guards run before any network call: a fare must exist, its monto must be positive,
        // and a Firebase user must be signed in. Each failing guard shows a toast and re-enables
        // the button.
        if (tarifa != null) {
            monto = tarifa.monto
            km_estimado = tarifa.km_estimado
            tiempoEstimado = tarifa.tiempoEstimado

            if (monto>0) {
                // Disabled before the asynchronous rider lookup so that repeated taps do not start
                // several requests. Every branch in the callback that does not launch
                // BuscarConductor turns it back on.
                btnPedirZounyOk.isEnabled=false

                val mAuth = FirebaseAuth.getInstance()
                val user = mAuth.currentUser
                if (user != null) {
                    val consultaFireBase = ConsultaFireBase()
                    consultaFireBase.obtenerRider(object : MyCallback {
                        override fun onCallback(value: Rider?): Rider? {
                            // A null rider re-enables the button without showing any message.
                            if (value != null) {
                                // Continuing requires a stored tokenBeldalia. Without one, the card
                                // dialog is shown instead.
                                if (value.tokenBeldalia != null) {
                                    // A missing destination leads to the same card dialog as a
                                    // missing token.
                                    if (destinoPasajero != null) {
                                        val event = EventBusMessage()
                                        event.codigoApp = 20
                                        event.tokenBanwireopc = value.tokenBeldalia!!
                                        event.monto = monto
                                        // Posted as sticky before the activity starts, so
                                        // BuscarConductor can still receive it when it registers
                                        // later. The event carries the token and amount, and the
                                        // intent carries the rest.
                                        EventBus.getDefault().postSticky(event)
                                        val intent = Intent(activity, BuscarConductor::class.java)
                                        val bundle = Bundle()
                                        bundle.putParcelable("destinoPasajero", destinoPasajero)
                                        // Without an origin, the rider's last known location from
                                        // CommonClass is used.
                                        if (origenPasajero != null) {
                                            bundle.putParcelable("origenPasajero", LatLng(origenPasajero.latitude, origenPasajero.longitude))
                                        } else {
                                            bundle.putParcelable("origenPasajero", LatLng(CommonClass.lastlocationRider.latitude, CommonClass.lastlocationRider.longitude))
                                        }
                                        // The LatLng values travel inside the nested bundle, so
                                        // the top-level string extra destinoPasajero does not
                                        // overwrite the coordinate.
                                        intent.putExtra("bundle", bundle)
                                        intent.putExtra("tokenRider", value.token)
                                        intent.putExtra("monto", monto)
                                        intent.putExtra("km_estimado", km_estimado)
                                        intent.putExtra("tiempoEstimado", tiempoEstimado)
                                        intent.putExtra("genero", value.genero_conductor)
                                        intent.putExtra("ubicacionPasajero", ubicacionPasajero)
                                        intent.putExtra("destinoPasajero", destinoPasajerotxt)
                                        intent.putExtra("destinoCalle", destinoCalle)
                                        intent.putExtra("ubicacionCalle", ubicacionCalle)

                                        // On this path the button is left disabled.
                                        context.startActivity(intent)
                                    } else {
                                        SinTarjetaPredeterminada().mostrarDialogTarjeta(activity)
                                        btnPedirZounyOk.isEnabled=true
                                    }
                                } else {
                                    SinTarjetaPredeterminada().mostrarDialogTarjeta(activity)
                                    btnPedirZounyOk.isEnabled=true
                                }
                            } else {
                                btnPedirZounyOk.isEnabled=true
                            }

                            return null
                        }
                    }, user.uid)
                } else {
                    Toast.makeText(context, "Calculando Tarifa", Toast.LENGTH_SHORT).show()
                    btnPedirZounyOk.isEnabled=true
                }
            } else {
                Toast.makeText(context, "Calculando Tarifa.", Toast.LENGTH_SHORT).show()
                btnPedirZounyOk.isEnabled=true
            }
        } else {
            Toast.makeText(context, "Calculando Tarifa", Toast.LENGTH_SHORT).show()
            btnPedirZounyOk.isEnabled=true
        }

    }
}
