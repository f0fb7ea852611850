/*
 * Lets a rider schedule a trip for a later day and time, and saves it as a new Firestore document.
 * The starting intent supplies the route, the estimates and the requested driver gender. The route
 * comes as a nested bundle with two LatLng values plus address strings, and the estimates are
 * fare, distance and time. Two dialogs fill the shared Calendar fechaProgramada and their own
 * labels: the calendar dialog sets year, month and day, and the time dialog sets hour, minute and
 * second. Once both labels leave their placeholders, colorBoton enables the register button. A tap
 * writes the trip and, on success, shows a confirmation that closes the screen.
 */
package fenrador.solicitud

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint

import io.paperdb.Paper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import utilerias.PantallaError

class SolicitudViajeProgramado : AppCompatActivity() {

    private lateinit var lblFechaProgramada: TextView
    private lateinit var lblHoraProgramada: TextView
    /**
     * Assigned only when the intent carries "genero". Otherwise it stays uninitialised, and
     * reading it in registrarViajeProgramado throws.
     */
    private lateinit var generoConductor: String
    /**
     * Shared by both dialogs, the save and the confirmation text. It starts at the moment the
     * activity is created, and each dialog overwrites only its own fields.
     */
    private val fechaProgramada : Calendar = Calendar.getInstance()
    /**
     * Hour text set by the hour spinner's listener. mostrarDialogo also shows it, instead of
     * reading the hour back from the calendar.
     */
    private var hora: String = ""
    private lateinit var btnRegistrarViaje: Button
    /**
     * Indexed by Calendar.MONTH, which is zero-based, so 0 gives Enero and 11 gives Diciembre.
     */
    private var arrMeses = arrayOf("Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solicitud_fenrador)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lblFechaProgramada = findViewById(R.id.lblFechaProgramada)
        lblFechaProgramada.setOnClickListener{
            mostrarCalendario()
        }

        lblHoraProgramada = findViewById(R.id.lblHoraProgramada)
        lblHoraProgramada.setOnClickListener{
            mostrarHora()
        }

        intent.getStringExtra("genero")?.let {
            generoConductor = it
        }
        btnRegistrarViaje = findViewById(R.id.btnRegistrarViaje)
        // Stays off until colorBoton sees that both a date and a time were chosen.
        btnRegistrarViaje.isEnabled = false
        btnRegistrarViaje.setOnClickListener {
            Log.e("today",fechaProgramada.time.toString())
            var usuario : FirebaseUser? = FirebaseAuth.getInstance().currentUser
            // With no signed-in user the tap does nothing. Otherwise the button is off while the
            // trip is saved, so a second tap can't schedule it twice.
            usuario?.let {
                btnRegistrarViaje.isEnabled = false
                registrarViajeProgramado(it)
            }
        }
        Log.e("wawawa","ñeñe "+intent.getStringExtra("genero"))
        findViewById<TextView>(R.id.lblCancelar).setOnClickListener{
            finish()
        }
    }

    /**
     * Builds a new dialog on each tap. A clicked day goes into fechaProgramada at once, but the
     * label and button change only on Seleccionar. Closing with imgCerrar leaves any clicked day
     * in fechaProgramada while the label keeps its old text.
     */
    private fun mostrarCalendario(){
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.ver_calendario)

        var btnSeleccionar = dialog.findViewById<Button>(R.id.btnSeleccionar)
        val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
        var calendarView = dialog.findViewById<CalendarView>(R.id.calendarView)
        // This seeds fechaProgramada with the calendar's initial date, so pressing Seleccionar without
        // touching a day still gives a date. Only the day changes: a time set earlier in
        // mostrarHora is kept.
        val inicial = Calendar.getInstance().apply { timeInMillis = calendarView.date }
        fechaProgramada.set(inicial.get(Calendar.YEAR), inicial.get(Calendar.MONTH), inicial.get(Calendar.DAY_OF_MONTH))
        var currentDate = Calendar.getInstance()
        currentDate.time = Timestamp.now().toDate()
        // Days before today, or more than 30 days ahead, can't be picked. For example, opened on
        // the 1st of a 31-day month, the last selectable day is the 31st.
        calendarView.minDate = currentDate.timeInMillis
        currentDate.add(Calendar.DATE,30)
        calendarView.maxDate = currentDate.timeInMillis

        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val selectedDate: String = (dayOfMonth.toString() + "-" + (month + 1) + "-" + year)

            try {
                Log.e("dia_seleccionado",simpleDateFormat.parse(selectedDate).toString())
                // Only year, month and day are set, so a time chosen earlier is kept.
                fechaProgramada.set(year, month, dayOfMonth)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        dialog.findViewById<ImageView>(R.id.imgCerrar).setOnClickListener {
            dialog.dismiss()
        }

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        btnSeleccionar.setOnClickListener {
            dialog.dismiss()
            // Example: day 7 with MONTH 2 gives "7 de Marzo de " followed by the year and a
            // trailing space.
            lblFechaProgramada.setText(fechaProgramada.get(Calendar.DAY_OF_MONTH).toString() + " de " + arrMeses[fechaProgramada.get(Calendar.MONTH)] + " de " + fechaProgramada.get(Calendar.YEAR)+" ")
            colorBoton()
        }
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()
    }

    /**
     * The hour spinner lists 0 to 23 and the minute spinner lists 12 values, 0 to 55 in steps of
     * 5. Their listeners keep hora (a field) and minuto (local to this dialog) current.
     * Seleccionar copies both into the label and into fechaProgramada.
     */
    private fun mostrarHora(){
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.ver_hora)
        var btnSeleccionar = dialog.findViewById<Button>(R.id.btnSeleccionar)
        var spinnerHora = dialog.findViewById<Spinner>(R.id.spinnerHora)
        var spinnerMinuto = dialog.findViewById<Spinner>(R.id.spinnerMinuto)
        var arrHora = ArrayList<Int>()
        var arrMinuto = ArrayList<Int>()
        var minuto: String = ""

        dialog.findViewById<ImageView>(R.id.imgCerrar).setOnClickListener {
            dialog.dismiss()
        }

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        for (i in 0..23) { arrHora.add(i) }
        spinnerHora.adapter = AdapterHora(applicationContext, arrHora)
        // Preselects the last entry, 23.
        spinnerHora.setSelection(arrHora.size - 1)
        spinnerHora.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                hora = arrHora[position].toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Produces 0, 5, 10 and so on up to 55.
        var i = 0
        while (i < 60) {
            arrMinuto.add(i)
            i += 5
        }
        spinnerMinuto.adapter = AdapterHora(applicationContext, arrMinuto)
        spinnerMinuto.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                minuto = arrMinuto[position].toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSeleccionar.setOnClickListener{

            Log.e("btnSeleccionar","wawa "+ hora.toInt())
            // Pads one-digit minutes, so 5 shows as 05. Hours aren't padded, so hour 7 and minute
            // 5 give 7:05.
            if (minuto.length == 1)
                minuto = "0$minuto"

            lblHoraProgramada.text = hora+":"+minuto

            // With AM as base, a 24-hour value in HOUR rolls over into the afternoon
            fechaProgramada.set(Calendar.AM_PM, Calendar.AM)
            fechaProgramada.set(Calendar.DAY_OF_MONTH, fechaProgramada.get(Calendar.DAY_OF_MONTH))
            fechaProgramada.set(Calendar.MONTH, fechaProgramada.get(Calendar.MONTH))
            fechaProgramada.set(Calendar.YEAR, fechaProgramada.get(Calendar.YEAR))
            // Seconds are cleared; the year, month and day chosen in the calendar dialog are left
            // as they are.
            fechaProgramada.set(Calendar.SECOND, 0)
            fechaProgramada.set(Calendar.MINUTE,Integer.parseInt(minuto))
            // Example: hora "17" with AM set above resolves to 5 PM, so with minuto "05" the trip
            // time becomes 17:05 on the chosen day.
            fechaProgramada.set(Calendar.HOUR,hora.toInt())
            Log.e("hora1",fechaProgramada.time.toString())

            dialog.dismiss()
            colorBoton()
        }

        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()
    }

    private fun colorBoton(){
        // The button unlocks only once both labels differ from their placeholder text. Nothing
        // here disables it again; the tap that saves the trip does.
        if(lblHoraProgramada.text != "HORA" && lblFechaProgramada.text != "FECHA")
        {
            btnRegistrarViaje.isEnabled = true
            btnRegistrarViaje.background = ContextCompat.getDrawable(applicationContext, R.drawable.slidebuttomradius)
        }
    }

    /**
     * Expects the intent to carry a "bundle" extra holding both "destinoPasajero" and
     * "origenPasajero" LatLng values. Otherwise the !! throws before anything is written. The same
     * happens when "genero" was absent and generoConductor is read.
     */
    fun registrarViajeProgramado(usuario: FirebaseUser) {
        Log.e("wawawa",intent.getStringExtra("destinoCalle").toString())
        val extras = intent.getParcelableExtra<Bundle>("bundle")!!
        val coordenadasDestinoPasajero = extras.getParcelable<LatLng>("destinoPasajero")!!
        val coordenadasOrigenPasajero = extras.getParcelable<LatLng>("origenPasajero")!!

        val viaje: MutableMap<String, Any> = HashMap()
        viaje["pasajeroID"] = usuario.uid
        viaje["coordenadasDestinoPasajero"] = GeoPoint(coordenadasDestinoPasajero.latitude,coordenadasDestinoPasajero.longitude)
        // Calling toString on a missing string extra stores the text "null". Missing numeric
        // extras fall back to 0.0 or 0.
        viaje["destinoPasajero"] = intent.getStringExtra("destinoPasajero").toString()
        viaje["ubicacionPasajero"] = intent.getStringExtra("ubicacionPasajero").toString()
        viaje["destinoCalle"] = intent.getStringExtra("destinoCalle").toString()
        viaje["ubicacionCalle"] = intent.getStringExtra("ubicacionCalle").toString()
        // The server fills this in when the write lands, unlike fechaProgramada, which comes from
        // the device clock and the user's choices.
        viaje["fecha_registro"] = FieldValue.serverTimestamp()
        viaje["costoAproximado"] = intent.getDoubleExtra("monto", 0.0)
        viaje["km_estimado"] = intent.getDoubleExtra("km_estimado", 0.0)
        viaje["esProgramado"] = true
        viaje["tiempoEstimado"] = intent.getIntExtra("tiempoEstimado",0)
        viaje["status"] = "Solicitud"
        // This is a java.util.Date from fechaProgramada. Firestore stores it as a timestamp.
        viaje["fechaProgramada"] = fechaProgramada.time
        viaje["generoConductor"] = generoConductor
        viaje["coordenadasOrigenPasajero"] = GeoPoint(coordenadasOrigenPasajero.latitude,coordenadasOrigenPasajero.longitude)

        val infoPasajero: MutableMap<String, Any> = HashMap()
        // The name parts are read from the local Paper store under these keys.
        infoPasajero["nombre"] = Paper.book().read<String>("nombre")
        infoPasajero["apellidoPaterno"] = Paper.book().read<String>("apellidoPaterno")
        infoPasajero["apellidoMaterno"] = Paper.book().read<String>("apellidoMaterno")
        viaje["infoPasajero"] = infoPasajero

        val db = FirebaseFirestore.getInstance()
        db.collection(CommonClass().VIAJES)
            .add(viaje)
            .addOnSuccessListener { documentReference ->
                Log.e("OK", "DocumentSnapshot added with ID: " + documentReference.id)
                mostrarDialogo()
            }
            .addOnFailureListener { e ->
                Log.e("ERRPR", "Error adding document", e)
                btnRegistrarViaje.isEnabled = true
                PantallaError().mostrarDialogoError(this, "Ocurrió un error. Favor de intentarlo más tarde")
            }
    }

    /**
     * Shown only after a successful save. Its Aceptar button dismisses the dialog and finishes the
     * activity.
     */
    fun mostrarDialogo(){
        var dialogoConfirmacion: Dialog = Dialog(this, android.R.style.Theme_Dialog)
        dialogoConfirmacion.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogoConfirmacion.setContentView(R.layout.layout_confirmacion)
        var imageAlert: ImageView = dialogoConfirmacion.findViewById(R.id.imgStatus)
        var descripcionAlerta: TextView = dialogoConfirmacion.findViewById(R.id.lblTextoTicket)
        var aceptar: Button = dialogoConfirmacion.findViewById(R.id.btnAceptar)

        var minutoString: String = fechaProgramada.get(Calendar.MINUTE).toString()
        // Pads minutes below 10, so 5 becomes 05.
        if(fechaProgramada.get(Calendar.MINUTE) < 10)
            minutoString = "0"+ fechaProgramada.get(Calendar.MINUTE)

        // Runs after the trip is saved, so it changes only the local calendar. Moving to AM keeps
        // the same day, so the day, month and year read next are unchanged. The hour in the text
        // comes from hora, not from the calendar.
        fechaProgramada.set(Calendar.AM_PM, Calendar.AM)
        // Example: "Viaje programado para el  7 de Marzo de " followed by the year and "  a las
        // 17:05". The double spaces come from the literals.
        var texto: String = "Viaje programado para el  "+ fechaProgramada.get(Calendar.DAY_OF_MONTH)+ " de "+ arrMeses[fechaProgramada.get(Calendar.MONTH)] + " de "+ fechaProgramada.get(Calendar.YEAR)+"  a las "+hora +":"+minutoString
        descripcionAlerta.setText(texto)
        imageAlert.setImageDrawable(getApplicationContext().resources.getDrawable(R.drawable.icn_check_ok))

        aceptar.setOnClickListener {
            dialogoConfirmacion.dismiss()
            finish()
        }
        dialogoConfirmacion.window
            ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogoConfirmacion.window
            ?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        dialogoConfirmacion.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )

        dialogoConfirmacion.show()
    }

}
