/*
 * Runs phone-number registration on one screen in two phases, sharing a single text field and
 * button between them. First the user types a number, which is dashed as they type, and picks a
 * dial code from a searchable country dialog. The button starts a passenger check through
 * FuncionesRegistroRider, and the results return as EventBusMessage codes to onEvent: code 17
 * chains a driver check, and code 18 switches the screen to code entry and asks the Firebase phone
 * provider for an SMS. mCallBacks stores the verification id and the resend token, and a
 * successful sign-in sets irFormulario so the next tap opens Registro. Events are received only
 * between onStart and onStop.
 */
package registro

import android.app.Dialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.squareup.picasso.Picasso
import com.tuyenmonkey.textdecorator.TextDecorator
import java.util.concurrent.TimeUnit
import modelo.EventBusMessage
import mx.valrofen.appzounyrider.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import utilerias.PantallaError

/**
 * Implements the adapter's listener so that the country dialog can hand the chosen entry back
 * through onCountrySelected.
 */
class EnviarNumCelular : AppCompatActivity(), AdapterBusqueda.CountryAdapterListener {
    private lateinit var txtCelular: TextView
    private lateinit var lblTexto: TextView
    private lateinit var btnEnviarCodigo  : Button
    private lateinit var lblEnviarAgain  : TextView
    private lateinit var lblRegresar  : TextView
    /**
     * Created in onCreate; solicitarCodigo and resendVerificationCode pass it to PhoneAuthOptions,
     * so it must be set before either runs.
     */
    private lateinit var mCallBacks  : PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * A new dialog is built on each obtenerCodigos call; onCountrySelected dismisses the most
     * recent one.
     */
    private lateinit var dialogCodeCountry : Dialog
    /**
     * Assigned in obtenerCodigos after the query listener is attached; the listener reads it only
     * when the user types, and by then it is set.
     */
    lateinit var adapterCountrys : AdapterBusqueda
    private lateinit var lblCodeCountry : ImageView
    private lateinit var lblCode : TextView

    /**
     * The full international number, stored when the SMS is first requested and null before that;
     * used for resend, the toast and the Registro extra.
     */
    private var numeroCelular : String? = null
    /**
     * Filled by onCodeSent; until then verifyPhoneNumberWithCode only logs.
     */
    private var mVerificationId : String? = null
    var forceResendingTokenOk: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Becomes true only after a successful sign-in with a non-null user, which turns the main
     * button into "open Registro".
     */
    private var irFormulario : Boolean = false
    private var arrayPaises : List<Country> = ListadoPaises.COUNTRIES
    /**
     * Default dial code, matching the Mexican flag and the "+52" label set in onCreate;
     * numeroCompleto compares against this exact string.
     */
    private var paisSeleccionado : String = "+52"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enviar_num_celular)
        //Cambiar de  Orientacion Vertical-Reverse Vertical Segun Disposicion del Sensor
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        txtCelular      = findViewById(R.id.txtCelular)
        lblTexto        = findViewById(R.id.lblTexto)
        btnEnviarCodigo = findViewById(R.id.btnEnviarCodigo)
        lblEnviarAgain  = findViewById(R.id.lblEnviarAgain)
        lblRegresar     = findViewById(R.id.lblRegresar)
        lblCodeCountry  = findViewById(R.id.lblCodeCountry)
        lblCode         = findViewById(R.id.lblCode)
        lblRegresar.visibility = View.GONE
        lblEnviarAgain.visibility = View.GONE
        //Volver a Enviar Codigo
        lblEnviarAgain.setOnClickListener {
            // Disabled so repeated taps don't queue resends; onCodeSent enables it again.
            lblEnviarAgain.isEnabled = false
            resendVerificationCode(numeroCelular,forceResendingTokenOk)
        }
        //Colocar los - necesarios
        txtCelular.addTextChangedListener(object : TextWatcher {
            // Length of the field before each edit, used to tell typing (growth) from deleting.
            internal var len = 0
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                len = txtCelular.text.toString().length
            }
            override fun afterTextChanged(s: Editable) {
                val str = txtCelular.text.toString()
                // Typing "55" grows the length from 1 to 2 and gives "55-", and "55-1234" at
                // length 7 gives "55-1234-", so ten digits read "55-1234-5678". The appended dash
                // re-enters the watcher at a length of 3 or 8, so it doesn't repeat. Deleting
                // leaves len larger than the new length, so no dash comes back.
                if (str.length == 2 && len < str.length) {
                    txtCelular.append("-")
                }
                if (str.length == 7 && len < str.length) {
                    txtCelular.append("-")
                }
            }
        })
        //Enviar Numero de Celular
        btnEnviarCodigo.setOnClickListener {
            // Before sign-in every tap goes through the passenger check. onEvent then either
            // requests the SMS or, once the button reads SIGUIENTE, verifies the typed code.
            if (!irFormulario){
                FuncionesRegistroRider().validarNumeroPasajero(numeroCompleto())
            }else {
                // The !! relies on irFormulario being set only when currentUser was non-null in
                // signInWithPhoneAuthCredential.
                startActivity(Intent(applicationContext, Registro::class.java)
                    .putExtra("celular",numeroCelular)
                    .putExtra("idcel",FirebaseAuth.getInstance().currentUser!!.uid))
                finish()
            }

        }

        //Agregar Pais
        Picasso.get().load(R.drawable.flag_mx).into(lblCodeCountry)
        lblCode.text  = "+52"
        lblCodeCountry.setOnClickListener {
            obtenerCodigos()
        }

        //Regresar a Telefono
        TextDecorator.decorate(lblRegresar, "Regresar")
            .setTextColor(R.color.blanco, 0,7)
            .underline(0,2)
            .underline(3,8)
            .build()
        // Shown only after code-entry mode starts; it leaves the screen instead of returning to
        // number entry.
        lblRegresar.setOnClickListener {
            finish()
        }

        //Callbacks
        mCallBacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks(){
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                //Signin with the detected code, or with the credential when verified instantly
                val tempCode = phoneAuthCredential.smsCode
                // An automatically detected code is shown, the field is locked against edits, and
                // the code goes through the same verification path as a typed one.
                if (tempCode != null) {
                    txtCelular.setText(tempCode)
                    txtCelular.isEnabled = false
                    verifyPhoneNumberWithCode(tempCode)
                    Log.e("onVerificationCompleted", "codigo recibido")
                }else {
                    Log.e("onVerificationCompleted", "es null")
                    // Verified instantly, with no code to type: the credential signs in by itself.
                    signInWithPhoneAuthCredential(phoneAuthCredential)
                }
            }
            override fun onVerificationFailed(e: FirebaseException) {
                //Mostrar error cuando el registro falle
                Log.e("onVerificationFailed", "" + e.toString())
                // The exception text is shown to the user in an error dialog as well as logged.
                PantallaError().mostrarDialogoError(this@EnviarNumCelular, "Error al enviar código: \n " + e.toString())
            }
            override fun onCodeSent(verificationId: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                //Cuando el código es enviado, guardamos el id de verificación, y cambiamos el UI
                super.onCodeSent(verificationId, forceResendingToken)
                // Kept for resendVerificationCode, which does nothing unless both this token and
                // numeroCelular are non-null.
                forceResendingTokenOk = forceResendingToken
                mVerificationId = verificationId
                // A new code may be asked for again from here on.
                lblEnviarAgain.isEnabled = true
                Log.e("onCodeSent", "codigo enviado")
                Toast.makeText(applicationContext, "Código enviado a $numeroCelular", Toast.LENGTH_SHORT).show()
            }
        }
    }



    /**
     * Pairs the stored verification id with the entered code to build a credential, then signs in
     * with it.
     */
    private fun verifyPhoneNumberWithCode(verificationCode: String) {
        Log.e("verify", "verificando codigo")
        val id = mVerificationId
        if (id != null){
            val credential = PhoneAuthProvider.getCredential(id, verificationCode)
            signInWithPhoneAuthCredential(credential)
        }else{
            Log.e("es_null", "no hay verificacion")
        }

    }


    /**
     * Sign-in completes asynchronously on a listener tied to this Activity. On failure
     * irFormulario stays false, so the user can type another code and tap again.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential){
        Log.e("Hola", "signInWithPhoneAuthCredential")
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult>{
                override fun onComplete(loginTask: Task<AuthResult>) {
                    if (loginTask.isSuccessful){//Se registro Satisfactoriamente
                        val usuario = FirebaseAuth.getInstance().currentUser
                        if (usuario != null) {
                            lblTexto.text= "El código que ingresaste es CORRECTO."
                            irFormulario = true
                        }
                    }else{//Algo salio Mal
                        lblTexto.text = "El código que ingresaste es INCORRECTO.\nFavor de intentar nuevamente"
                         Log.e("error", "" + loginTask.exception)


                    }
                }
            })
    }

    /**
     * Builds a full-width, transparent, untitled dialog that lists arrayPaises in a RecyclerView,
     * with a SearchView that filters the adapter.
     */
    private fun obtenerCodigos(){
        dialogCodeCountry = Dialog(this@EnviarNumCelular, android.R.style.Theme_Dialog)
        dialogCodeCountry.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogCodeCountry.setContentView(R.layout.listado_paises)
        val recyclerPaises          = dialogCodeCountry.findViewById<RecyclerView>(R.id.recyclerCodeCountry)
        recyclerPaises.layoutManager = LinearLayoutManager(applicationContext)
        val searchManager           = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView              = dialogCodeCountry.findViewById<SearchView>(R.id.action_search)
        //Configuracion del Search View
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.maxWidth         = Integer.MAX_VALUE
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn).setColorFilter(Color.WHITE)
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon).setColorFilter(Color.WHITE)
        //Lamar al SearchView
        searchView.setOnClickListener{
            // Tapping anywhere on the collapsed search view expands it for typing.
            searchView.isIconified = false
        }
        //Configuracion del Search View
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapterCountrys.filter.filter(query)
                // Each keystroke and each submit reapplies the adapter filter, and returning false
                // leaves the SearchView's default handling in place.
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean {
                adapterCountrys.filter.filter(newText)
                return false
            }
        })
        adapterCountrys = AdapterBusqueda(arrayPaises, this)
        recyclerPaises.adapter = adapterCountrys
        //Configuracion del Dialog
        dialogCodeCountry.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogCodeCountry.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialogCodeCountry.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogCodeCountry.show()
    }

    /**
     * A null selection is ignored and the dialog stays open.
     */
    override fun onCountrySelected(country: Country?) {
        if (country != null) {
            dialogCodeCountry.dismiss()
            lblCode.text = country.dialCode
            Picasso.get().load(country.flag).into(lblCodeCountry)
            // From now on numeroCompleto uses this code, and only "+52" adds the extra "1".
            paisSeleccionado = country.dialCode
        }
    }


    /**
     * Result codes come from the validation calls; 15 and 16 only flag the field, and 17 starts a
     * second check whose result arrives as another event.
     */
    @Subscribe
    fun onEvent(event : EventBusMessage){
        Log.e("event", event.codigoApp.toString())
        // Code 18 means the number passed the checks. Any other code is only logged.
        when (event.codigoApp) {
            15 -> {//Numero Pasajero
                txtCelular.error ="Número Registrado a un Pasajero"
            }
            16 -> {//Numero Conductor
                txtCelular.error ="Número Registrado Anteriormente"
            }
            17 -> {//Validar con Conductores
                FuncionesRegistroRider().validarNumeroConductor(numeroCompleto())
            }
            18 -> {
                lblTexto.text = "Ingresa el código que recibiste por mensaje de texto"
                txtCelular.inputType = InputType.TYPE_CLASS_NUMBER
                txtCelular.hint = "Código de confirmación"
                // The button text records the phase: "SIGUIENTE" means the SMS was already
                // requested, so this 18 verifies the typed code rather than requesting another.
                if (btnEnviarCodigo.text.toString() == "SIGUIENTE"){
                    verifyPhoneNumberWithCode(txtCelular.text.toString())
                }else{
                    btnEnviarCodigo.text = "SIGUIENTE"
                    lblEnviarAgain.visibility = View.VISIBLE
                    // Limits the field to six characters, the length of the confirmation code.
                    txtCelular.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
                    lblRegresar.visibility = View.VISIBLE
                    // Read before the field is cleared two lines below, because numeroCompleto
                    // reads the number from that same field.
                    numeroCelular = numeroCompleto()
                    solicitarCodigo(numeroCelular)
                    txtCelular.text = ""
                    // The dial code and flag are hidden because the field now holds a code, not a
                    // phone number.
                    lblCode.visibility= View.GONE
                    lblCodeCountry.visibility = View.GONE
                    txtCelular.error = null
                }
            }
        }
    }


    /**
     * The number as country code + digits with the dashes removed, with a "1" between them for
     * Mexico only, e.g. "+52" + "1" + "5512345678" gives "+5215512345678" and "+57" + "5512345678"
     * gives "+575512345678".
     */
    private fun numeroCompleto(): String =
        paisSeleccionado + (if (paisSeleccionado == "+52") "1" else "") + txtCelular.text.toString().replace("-","")

    /**
     * Passing the token from onCodeSent makes the provider send a fresh SMS. Without both the
     * number and the token nothing is sent, and lblEnviarAgain stays disabled.
     */
    private fun resendVerificationCode(phoneNumber: String?, token: PhoneAuthProvider.ForceResendingToken?){
        if ((phoneNumber != null) && (token != null)){
            Log.e("solicitarCodigo", "numero $phoneNumber  desde resendVerificationCode ")
            val optionsResend = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this) // (optional) Activity for callback binding
                .setCallbacks(mCallBacks)
                .setForceResendingToken(token) // ForceResendingToken from callbacks
                .build()
            PhoneAuthProvider.verifyPhoneNumber(optionsResend)
        }
    }
    /**
     * Starts verification with a 60-second timeout, bound to this Activity; progress comes back
     * through mCallBacks.
     */
    private fun solicitarCodigo(phoneNumber: String?){
        //Solicitar el código para enviarlo al número de celular ingresado
        if (phoneNumber != null){
            Log.e("solicitarCodigo", "numero $phoneNumber")
            val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this) // (optional) Activity for callback binding
                .setCallbacks(mCallBacks)
                .build()
            PhoneAuthProvider.verifyPhoneNumber(options)
        }
    }

    /**
     * Registration here is paired with the unregistration in onStop, so events are handled only
     * while the screen is started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
