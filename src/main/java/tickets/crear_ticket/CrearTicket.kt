/*
 * Runs a screen where a signed-in user types a subject and a description and sends them as a
 * support ticket. On creation it asks ConsultaFireBase for the current user's Rider and keeps its
 * correo. The send button calls registrar only once that email is known and both fields hold text.
 * registrar posts the ticket through the WSZouny Retrofit service behind a progress dialog, then
 * passes the returned status to FuncionesCrearTicket, which shows the result and closes the screen
 * when the user accepts it.
 */
package tickets.crear_ticket

import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import consulta.ConsultaFireBase
import dmax.dialog.SpotsDialog
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import modelo.Rider
import mx.valrofen.appzounyrider.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import dorvelio.ConfigWSZouny
import dorvelio.WSZouny
import dorvelio.modelo_servicios.NewTicket
import utilerias.MyCallback

class CrearTicket : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crear_ticket)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // Sets the process-wide ViewPump with a Calligraphy interceptor, so text views inflated
        // through the wrapped context default to nunito-light and can choose another font with the
        // R.attr.fontPath attribute.
        ViewPump.init(ViewPump.builder().addInterceptor(
        CalligraphyInterceptor(CalligraphyConfig.Builder().setDefaultFontPath("font/nunito-light.ttf").setFontAttrId(
            R.attr.fontPath).build())).build())

        var txtAsunto = findViewById(R.id.txtAsunto) as EditText
        var txtDescripcion = findViewById(R.id.txtDescripcion) as EditText
        // Holds the rider's email. It stays null until the callback below delivers a Rider, and
        // while it is null a tap on the send button does nothing.
        var correo:String? = null
        var base:ConsultaFireBase = ConsultaFireBase()


        var imbBack = findViewById<ImageView>(R.id.imbBack)
        imbBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        // Receives the Rider found by obtenerRider. Only a non-null Rider sets correo, and the
        // callback returns null in every case.
        val call: MyCallback = object : MyCallback {
            override fun onCallback(usuario: Rider?):Rider? {
                if (usuario != null) {
                    correo = usuario.correo
                }
                else{
                    Log.e("Run","ñe")
                }
                return null
            }
        }
        var auth:FirebaseAuth = FirebaseAuth.getInstance()
        // Needs a signed-in Firebase user: with none, the !! throws a NullPointerException during
        // onCreate.
        var userAuth:FirebaseUser = auth.currentUser!!
        var id_usuario:String = userAuth.uid
        base.obtenerRider(call,id_usuario)

        var btnEnviarTiket = findViewById<Button>(R.id.btnEnviarTiket)
        btnEnviarTiket.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Log.e("Run","machis")
                // Both fields must be non-empty. The text is not trimmed, so a single space passes
                // the check.
                if(txtAsunto.text!!.toString().length > 0 && txtDescripcion.text!!.toString().length > 0){
                    // If correo is still null, the tap is dropped and no request is sent.
                    correo?.let { registrar(it, txtAsunto.text.toString(), txtDescripcion.text.toString() ) }
                }
            }

        })




    }


    /**
     * Sends one ticket for the current Firebase user, with the literal "Pasajeros" passed between
     * descripcion and asunto. A spinner dialog stays up until the call answers, and each outcome
     * dismisses it and shows one result dialog.
     */
    fun registrar(correo:String, asunto:String, descripcion:String){

        var dialog:AlertDialog = SpotsDialog(this)
        dialog.show()
        dialog.setMessage("Espere un momento...")

        val apiService: WSZouny = ConfigWSZouny.apiService

        var auth:FirebaseAuth = FirebaseAuth.getInstance()
        var userAuth:FirebaseUser = auth.currentUser!!
        var id_usuario:String = userAuth.uid

        var call: Call<NewTicket>? = apiService.registrarTicket(id_usuario,correo,descripcion,"Pasajeros",asunto)
        Log.e("Oli","lalalalalalalalalalalala")
        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread, so the dialogs can be changed there.
        call!!.enqueue(object : Callback<NewTicket> {
            override fun onResponse(
                call: Call<NewTicket>,
                response: Response<NewTicket>
            ) {
                // A response with no parsed body, such as an HTTP error status, gives null here
                // and is reported like a failure, with status 0.
                val resultado:NewTicket? = response.body()
                if(resultado != null ){
                    Log.e("okokok",""+resultado.mensaje.toString())
                    Log.e("okokok",""+resultado.status.toString())
                    Log.e("okokok",""+resultado.id.toString())
                    dialog.dismiss()

                    // The server's status is passed through unchanged; only a value of 1 shows the
                    // success text.
                    FuncionesCrearTicket().mostrarDialogo(resultado.status,this@CrearTicket)
                }
                else{
                    dialog.dismiss()
                    FuncionesCrearTicket().mostrarDialogo(0,this@CrearTicket)
                }

            }

            override fun onFailure(call: Call<NewTicket>, t: Throwable) {
                Log.e("eRROR",""+t.message)
                dialog.dismiss()

                FuncionesCrearTicket().mostrarDialogo(0,this@CrearTicket)
            }
        })


    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity. newBase
     * must be non-null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
