/*
 * Runs a timed search for a driver, either for a ride requested just now or for a scheduled trip.
 * For a scheduled trip it first loads that trip's document, and for an immediate one it reads
 * origin, destination and gender from the intent. Both paths then load the configuration, start
 * the countdown, and from it call findDriver. An EventBus message with code 15 makes the screen
 * listen to the trip document. A "No Aceptado" status restarts the countdown and the search, and
 * "Aceptado" closes the screen. The companion flag esBusqueda is shared with any class that reads
 * it.
 */
package renrivel

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.paperdb.Paper

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import modelo.Configuracion
import modelo.EventBusMessage
import modelo.Viaje

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BuscarConductor : AppCompatActivity() {

    /**
     * Assigned only in cuentaRegresiva, so the cancel button and onDestroy check isInitialized
     * before cancelling it.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Rewritten on every tick; revisarViaje uses it as the length of the restarted countdown after
     * a rejection.
     */
    var segundosRestantes = 0
    lateinit var progressBar: CircularProgressBar
    lateinit var lblSegundero: TextView
    private var listenerRegistration: ListenerRegistration? = null
    private var encontrado = false
    private var conductoresSolicitados: ArrayList<String>? = null
    private var intentoPago = false
    private lateinit var lblUbicacionPasajero: TextView
    private lateinit var origenPasajero: LatLng
    private lateinit var destinoPasajero: LatLng
    private lateinit var generoConductor: String
    private val funcionesBusqueda = FuncionesBusqueda()
    private var esProgramado = false
    /**
     * Stays 20 unless the configuration overrides it, and is passed to registrarViaje on the
     * immediate path.
     */
    private var segundosEsperaViaje = 20
    private var idViaje: String? = null
    private var coordenadasOrigenPasajero: GeoPoint? = null

    companion object {

        /**
         * Lives in the companion, so one value is shared by every instance and by other classes.
         * It is set true on each tick and false on cancel, timeout, acceptance and destroy.
         */
        var esBusqueda = true

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_renrivel)
        // The screen is locked to portrait and kept awake so the countdown stays visible for the
        // whole search.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lblUbicacionPasajero = findViewById(R.id.lblUbicacionPasajero)
        val btnCancelarBusqueda: Button = findViewById(R.id.btnCancelarBusqueda)
        lblSegundero = findViewById(R.id.lblSegundero)

        conductoresSolicitados = ArrayList()
        intentoPago = false

        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder()
                .setDefaultFontPath("font/nunito-light.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()))
            .build())

        progressBar = findViewById(R.id.progress_bar)
        // onResume registers too, and EventBus throws if the same subscriber registers twice, so
        // both places check first.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)

        }

        // Chooses the path. When true, the bundle, gender and origin/destination fields are never
        // read, and those lateinit fields stay unassigned.
        esProgramado = intent.getBooleanExtra("esProgramado", false)

        if(esProgramado){
            Log.e("Es_programado","hacerConsolta")
            val _idViaje = intent.getStringExtra("idViaje")

            // Without a trip id nothing is fetched, so no configuration is loaded and no countdown
            // or search starts.
            if(_idViaje!= null){
                idViaje = _idViaje
                obtenerViajeProgramado(_idViaje)
            }

        }else{


            val bundle = intent.getParcelableExtra<Bundle>("bundle")

            // The !! and the LatLng casts throw if the caller did not put the bundle and both
            // points in the intent.
            destinoPasajero = bundle!!.getParcelable<Parcelable>("destinoPasajero") as LatLng
            origenPasajero = bundle.getParcelable<Parcelable>("origenPasajero") as LatLng

            lblUbicacionPasajero.text = intent.getStringExtra("ubicacionPasajero")

            Log.e("destinoPasajero", destinoPasajero.latitude.toString())

            generoConductor = intent.getStringExtra("genero")!!

            obtenerConfiguracion()

        }

        // The timer is cancelled before finish so its onFinish cannot also post code 5 after the
        // cancel code 23 has gone out.
        btnCancelarBusqueda.setOnClickListener {

            val msg = EventBusMessage()
            msg.codigoApp = 23
            EventBus.getDefault().post(msg)
            if(::countDownTimer.isInitialized){
                countDownTimer.cancel()
            }
            esBusqueda = false
            funcionesBusqueda.cancelarViajeStatus()
            finish()
      }

    }

    /**
     * snapshot!! assumes a successful get always returns a snapshot. toObject gives null for a
     * missing document, and then the flow stops with no countdown. The origin coordinates stored
     * here are what findDriver later sends.
     */
    fun obtenerViajeProgramado(idViaje: String){

        Log.e("obtenerViajeProgramado", idViaje.toString())

        FirebaseFirestore.getInstance().collection(CommonClass().VIAJES).document(idViaje).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(snapshot: DocumentSnapshot?) {

                    var viaje = snapshot!!.toObject(Viaje::class.java)

                    if(viaje != null){

                        Log.e("obtenerViajeProgramado",viaje.ubicacionCalle.toString())

                        coordenadasOrigenPasajero = viaje.coordenadasOrigenPasajero

                        lblUbicacionPasajero.text = viaje.ubicacionPasajero

                        obtenerConfiguracion()

                    }

                }
            })

    }

    /**
     * Reads the single "configuraciones" document. On success it sizes the progress bar, stores
     * the wait time and starts the countdown. A failed or empty read leaves the screen with no
     * timer.
     */
    private fun obtenerConfiguracion(){

        val colRef: CollectionReference = FirebaseFirestore.getInstance().collection("Configuraciones")

        colRef.document("configuraciones").get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(snapshot: DocumentSnapshot?) {

                    val configuracion = snapshot!!.toObject(Configuracion::class.java)

                    if(configuracion != null){

                        Log.e("configuracion", configuracion.segundosEsperaViaje.toString())
                        Log.e("configuracion", configuracion.segundosBusquedaConductor.toString())
                        Log.e("configuracion", configuracion.rangoBusqueda.toString())

                        // The maximum is in milliseconds to match
                        // setProgress(millisUntilFinished), so the bar drains from full to empty.
                        // For example, 30 seconds gives a maximum of 30000.
                        progressBar.maximum = (configuracion.segundosBusquedaConductor * 1000.toDouble()).toFloat()
                        segundosEsperaViaje = configuracion.segundosEsperaViaje

                        cuentaRegresiva(configuracion.segundosBusquedaConductor.toInt())

                        // These values are written to Paper storage after the countdown has
                        // already started, so they are stored for later readers rather than used
                        // by this search.
                        Paper.book().write("radioFinalizacion",configuracion.radioFinalizacion)

                        Paper.book().write("rangoBusqueda",configuracion.rangoBusqueda)

                    }

                }
            })
    }

    private fun cuentaRegresiva(segundos: Int){

        // The 50 ms interval keeps the bar moving smoothly. For example, 30 seconds becomes 30000
        // ms. A value of 0, such as a rejection in the last second, makes the timer go straight to
        // onFinish.
        countDownTimer = object : CountDownTimer((segundos * 1000).toLong(), 50.toLong()) {
            override fun onTick(millisUntilFinished: Long) {

                // onTick receives the milliseconds remaining, so this field holds the seconds
                // left. For example, 12500 ms remaining gives 12.
                segundosRestantes = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt()
                lblSegundero.text = segundosRestantes.toString()
                esBusqueda = true
                progressBar.setProgress(millisUntilFinished.toFloat())
            }

            override fun onFinish() {
                //Volver al formulario inicial

                var msg = EventBusMessage()
                // Code 5 is posted for other subscribers when the search window runs out without
                // an acceptance.
                msg.codigoApp = 5
                EventBus.getDefault().post(msg)
                esBusqueda = false
                finish()
            }
        }

        countDownTimer.start()

        // Every call to cuentaRegresiva, including a restart after a rejection, starts a new
        // search round through findDriver.
        findDriver()
    }

    /**
     * On the scheduled path, a missing trip id, signed-in user or origin coordinates skips the
     * search silently. The timer still runs and times out.
     */
    private fun findDriver(){

        if(esProgramado){

            idViaje?.let { _idViaje ->

                val auth = FirebaseAuth.getInstance()
                val user = auth.currentUser
                user?.let { _usuario ->

                    coordenadasOrigenPasajero?.let { _origenPasajero ->

                        funcionesBusqueda.valoresServicio(_idViaje,_usuario.uid, _origenPasajero,"I")

                    }


                }

            }

        }else{

            // origenPasajero, destinoPasajero and generoConductor are assigned only on the
            // non-scheduled path, and that is the only path that reaches this call.
            funcionesBusqueda.registrarViaje(origenPasajero,destinoPasajero,intent,this,segundosEsperaViaje, generoConductor)

        }

    }

    /**
     * Only code 15 is handled, and its idViaje names the trip to watch. Other codes are ignored.
     * Delivery stops between onStop and onResume because of unregister and register.
     */
    @Subscribe
    fun onEvent(event: EventBusMessage) {

        Log.e("",event.codigoApp.toString())


        when(event.codigoApp) {

            15 -> {

                revisarViaje(event.idViaje)

            }

        }

    }

    private fun revisarViaje(idViaje: String) {
        Log.e("estpy_revisando","alallalala")

        // The listener is scoped to this activity, so Firestore detaches it when the activity
        // stops; onRestart attaches it again.
        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES).document(idViaje)
            .addSnapshotListener(this, object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {

                    if (e != null) {
                        Log.e("", "Listen failed!", e)
                        return
                    }

                    if (snapshot != null) {

                        val viaje: Viaje? = snapshot.toObject(Viaje::class.java)

                        if (viaje != null) {
                            // Status values are compared as exact strings. Any other status leaves
                            // the timer and the screen unchanged.
                            if (viaje.status == "No Aceptado") {

                                Log.e("segundosTranscurridos", "" + segundosRestantes)
                                encontrado = false
                                // A rejection restarts the countdown from the seconds still left,
                                // not the full configured value, so the whole search never runs
                                // longer than the first window. The old timer is cancelled first,
                                // so only the new one can post code 5; cuentaRegresiva then calls
                                // findDriver again.
                                countDownTimer.cancel()
                                cuentaRegresiva(segundosRestantes)
                            } else if (viaje.status == "Aceptado") {
                                // Cancelling before finish keeps onFinish from posting code 5
                                // after the trip has been accepted.
                                countDownTimer.cancel()
                                esBusqueda = false
                                encontrado = true
                                finish()

                            }

                        }

                    }

                }
            })

    }

    override fun onBackPressed() {
        // Back navigation is disabled while searching
    }

    /**
     * Stops the activity's countdown and the timers in funcionesBusqueda, and clears the shared
     * flag so other code no longer sees a search in progress.
     */
    override fun onDestroy() {
        Log.e("onDestroy","onDestroy")
        if(::countDownTimer.isInitialized){
            countDownTimer.cancel()
        }
        esBusqueda = false
        funcionesBusqueda.timmerCancel()
        super.onDestroy()

    }

    override fun onStop() {
        Log.e("onStop","onStop")
        // The timers in funcionesBusqueda are stopped on stop as well as on destroy; onRestart
        // starts the round again.
        funcionesBusqueda.timmerCancel()
        super.onStop()
        // Unregistered after super.onStop. This activity's own countdownTimer is not cancelled
        // here, so it keeps counting while the screen is stopped and may finish then.
        EventBus.getDefault().unregister(this)
    }

    override fun onRestart() {
        super.onRestart()
        // The listener is attached again only when funcionesBusqueda.documento differs from the
        // empty string.
        if (funcionesBusqueda.documento != "") revisarViaje(funcionesBusqueda.documento)
        // CountDownTimer.start() counts again from its full duration, not from where it was
        // cancelled in onStop.
        funcionesBusqueda.countDownTimer?.start()
    }

    override fun onResume() {

        super.onResume()
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }

    }

}
