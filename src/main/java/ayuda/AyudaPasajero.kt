/*
 * Shows the passenger help screen: it loads a question-and-answer catalog from Firestore into an
 * expandable list and offers back and chat buttons. onCreate sets up the RecyclerView and the
 * listeners, then obtenerlistadoIndice fetches one catalog document. Each entry in that document
 * becomes a ModeloPregunta holding one ModeloRespuesta, and an AdapterPreguntas is attached once
 * the fetch ends. A progress dialog covers the fetch and is dismissed when it finishes, whether it
 * succeeded or failed.
 */
package ayuda

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import dmax.dialog.SpotsDialog
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.net.URLEncoder
import modelo.PreguntaIndice
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import utilerias.PantallaError
import utilerias.Utilerias

class AyudaPasajero : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var arrPreguntas:ArrayList<ModeloPregunta>
    lateinit var  arrDescripciones:ArrayList<ModeloRespuesta>
    lateinit var adapterPreguntas: AdapterPreguntas


    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ayuda_pasajero)


        // Keeps the screen in portrait, though the user's rotation setting may still flip it to
        // reverse portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Registers the font interceptor so that views inflated through the context wrapped in
        // attachBaseContext get Nunito Light by default, unless a fontPath attribute names another
        // font.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("font/nunito-light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.imgWhats).setOnClickListener {

            // Open the support chat in WhatsApp, or its Play Store page if it isn't installed
            if (Utilerias().isPackageExisted("com.whatsapp",applicationContext)){
                val pm  = applicationContext.packageManager
                val i = Intent(Intent.ACTION_VIEW)

                try {
                    // The greeting text is URL-encoded before it is appended as the text query
                    // parameter.
                    val url =
                        "https://api.whatsapp.com/send?phone=+5210000000000&text=" + URLEncoder.encode(
                            "hola",
                            "UTF-8"
                        )
                    i.setPackage("com.whatsapp")
                    i.data =  Uri.parse(url)
                    // Starts the chat only if some activity can handle the intent; otherwise the
                    // tap does nothing.
                    if (i.resolveActivity(pm) != null){
                        startActivity(i)
                    }
                }catch ( e:Exception){
                    e.printStackTrace()
                }

            }else{
                Utilerias().abrirplayStore(this,"com.whatsapp")
            }
        }

        obtenerlistadoIndice()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so that ViewPump's interceptors, including the font one, act on
        // inflation. newBase is assumed to be non-null.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    private fun obtenerlistadoIndice() {
        // Created before the query so that the completion listener always finds an initialized
        // list. The list stays empty if the fetch fails or the document has no entries.
        arrPreguntas = ArrayList()

        val alertDialog: AlertDialog = SpotsDialog(this)
        alertDialog.show()
        alertDialog.setMessage("Espere un momento...")

       val catalogos = FirebaseFirestore.getInstance().collection(CommonClass().CATALOGOS)
            catalogos.document(CommonClass().PREGUNTAS_PASAJERO).get().addOnSuccessListener {
                // A missing document maps to null, and a null preguntasPasajero is skipped as
                // well; both leave the list empty.
                val indice = it.toObject(PreguntaIndice::class.java)
                if (indice != null) {
                    val preguntasPasajero = indice.preguntasPasajero
                    if (preguntasPasajero != null){
                        // Each question gets its own list holding its single answer
                        for (i in 0 until preguntasPasajero.size) {
                            arrDescripciones = ArrayList()
                            arrDescripciones.add(ModeloRespuesta("",preguntasPasajero.get(i).respuesta))
                            // The question text goes in pregunta, because PreguntaViewHolder
                            // displays pregunta rather than the group title.
                            arrPreguntas.add(ModeloPregunta("iOS",arrDescripciones, preguntasPasajero.get(i).pregunta))
                        }
                    }
                }
            }.addOnFailureListener {
                // On failure the error dialog is shown, and the completion listener below still
                // runs.
                PantallaError().mostrarDialogoError(this, "Ocurrió un error. Favor de intentarlo más tarde")
            }.addOnCompleteListener {
                // Runs after success or failure, so the adapter is always attached, possibly with
                // no questions, and the progress dialog is always closed.
                adapterPreguntas = AdapterPreguntas(this, arrPreguntas)
                recyclerView.adapter = adapterPreguntas
                alertDialog.dismiss()
            }

    }
}
