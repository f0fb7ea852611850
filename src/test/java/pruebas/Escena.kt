package pruebas

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.robolectric.RuntimeEnvironment
import com.google.android.libraries.places.api.Places
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import io.paperdb.Paper
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import servers.BackendServer
import servers.CardGateway
import servers.DirectionsServer

/** What every test starts from: empty stand-ins, the loopback servers, and a rider at a known place. */
object Escena {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /**
     * The providers are set up only in the first test run in this process.
     */
    private var procesoIniciado = false

    fun preparar() {
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        Places.resetForTests()
        // Port 0 lets each server take any free port.
        BackendServer.start(0)
        CardGateway.start(0)
        DirectionsServer.start(0)
        // Screens of earlier tests stay registered on the static EventBus: start each test with a new one.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // Paper needs a context before its storage can be wiped of values left by earlier tests.
        Paper.init(app)
        Paper.book().destroy()
        if (!procesoIniciado) {
            // Robolectric does not start manifest content providers: ProcessLifecycleOwner needs its own.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            procesoIniciado = true
        }
        // Location permission is granted and the last GPS fix is put at the rider's known start,
        // the origin the trip tests expect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, ubicacion(19.4326, -99.1332))
    }

    fun ubicacion(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    }

    /** Runs the main looper until [hecho] holds, giving the loopback servers' answers time to arrive. */
    fun esperar(segundos: Int = 10, hecho: () -> Boolean = { false }): Boolean {
        // The deadline runs on real time, not on the looper clock; idle runs only tasks already
        // due, never delayed ones.
        val fin = System.currentTimeMillis() + segundos * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (hecho()) return true
            // Gives the loopback servers' threads time to answer.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < fin)
        // False on timeout; callers wrap this in assertTrue so the test fails.
        return false
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The centre ("lat,lng", 4 decimals) of each static map Picasso is asked for from here on. */
    fun centrosDeMapa(): List<String> {
        val centros = mutableListOf<String>()
        // Takes the text after center= in each request, for example 19.435 and -99.135, and
        // formats it as "19.4350,-99.1350"; requests without a center pass through unchanged.
        val picasso = Picasso.Builder(app).requestTransformer { r -> Regex("center=([^,]+),([^&]+)").find("${r.uri}")?.run {
            centros += "%.4f,%.4f".format(java.util.Locale.US, groupValues[1].toDouble(), groupValues[2].toDouble()) }; r }.build()
        // Replaces the Picasso singleton, so this must run before any screen asks for a map.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, picasso)
        return centros
    }

    /** The activity Android would start next from [desde]. */
    fun <T : Activity> siguiente(desde: Activity, clase: Class<T>): ActivityController<T> {
        // nextStartedActivity consumes the intent, so a second call returns the one started after
        // it.
        val intent = shadowOf(desde).nextStartedActivity
        requireNotNull(intent) { "no activity was started" }
        require(intent.component!!.className == clase.name) { "started ${intent.component!!.className}" }
        return Robolectric.buildActivity(clase, intent).setup()
    }

    /** A rider account with its Pasajeros document, signed out. */
    fun pasajero(correo: String = "ana@correo.mx", clave: String = "secreta1", extra: Map<String, Any?> = emptyMap()): String {
        val uid = FirebaseAuth.addAccountForTests(correo, clave, "+525512345678", false)
        val datos = hashMapOf<String, Any?>("nombre" to "Ana", "apellidoPaterno" to "López", "apellidoMaterno" to "Ruiz",
            "correo" to correo, "celular" to "55-1234-5678", "saldo_a_favor" to 0.0, "genero_conductor" to "I",
            "fecha_registro" to java.util.Date(), "token_sesion" to "T0")
        // Values from extra replace the defaults above.
        datos.putAll(extra)
        // The write has to be finished when set returns, or check throws.
        check(db.collection("Pasajeros").document(uid).set(datos).isSuccessful)
        return uid
    }
}
