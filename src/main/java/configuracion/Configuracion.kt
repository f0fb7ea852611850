/*
 * Activity where the signed-in user picks a genero_conductor value ("H", "M" or "I") with three
 * radio buttons or the rows around them. On start it reads the user's document in the PASAJEROS
 * collection and checks the matching button. Each tap unchecks the other buttons and calls
 * actualizarGeneroConductorSeleccionado. That method writes the field, shows a SpotsDialog until
 * Firestore answers, and on success posts an EventBusMessage so subscribers get the new value.
 * ViewPump is set up in onCreate, and attachBaseContext wraps the context so the default font
 * reaches inflated views.
 */
package configuracion

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import dmax.dialog.SpotsDialog

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import modelo.EventBusMessage
import modelo.Rider

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

class Configuracion : AppCompatActivity() {
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // ViewPump.init must run before setContentView so the interceptor is registered when the
        // layout is inflated.
        super.onCreate(savedInstanceState)
        //SE ESTABLECE EL FONT POR DEFECTO A LOS INPUTS DEL XML
        ViewPump.init(ViewPump.builder().addInterceptor(CalligraphyInterceptor(CalligraphyConfig.Builder().setDefaultFontPath("font/nunito-light.ttf").setFontAttrId(R.attr.fontPath).build())).build())

        setContentView(R.layout.activity_configuracion)

        //SE PREVIENE EL MODO HORIZONTAL
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)

        //PREVIENE QUE LA PANTALLA SE APAGUE
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Obteniendo los RBTN de genero
        val rbtnMujer = findViewById<RadioButton>(R.id.rbtnMujer)
        val rbtnHombre = findViewById<RadioButton>(R.id.rbtnHombre)
        val rbtnIndefinido = findViewById<RadioButton>(R.id.rbtnIndefinido)

        val mAuth = FirebaseAuth.getInstance()
        val mUser = mAuth.currentUser

        // With no signed-in user the load is skipped and all buttons start unchecked; the click
        // handlers still run, but their update also does nothing.
        if (mUser != null) {

            val mFirestore = FirebaseFirestore.getInstance()
            // The read is asynchronous, so the stored choice shows on the buttons only once the
            // document arrives.
            mFirestore.collection(CommonClass().PASAJEROS).document(mUser.uid).get().addOnSuccessListener { snapshot ->

                val rider = snapshot.toObject(Rider::class.java)
                if (rider != null) {
                    // A null field or any value other than "H", "M" or "I" leaves all three
                    // buttons unchecked.
                    when(rider.genero_conductor){
                        "H" -> rbtnHombre.isChecked = true
                        "M" -> rbtnMujer.isChecked  = true
                        "I" -> rbtnIndefinido.isChecked = true
                    }
                }
            }
        }

        // Each handler unchecks the other two buttons itself, so at most one of the three stays
        // checked; the tapped button is already checked by its own click.
        rbtnHombre.setOnClickListener(View.OnClickListener {
            rbtnMujer.isChecked = false
            rbtnIndefinido.isChecked = false

            actualizarGeneroConductorSeleccionado("H")
        })

        rbtnMujer.setOnClickListener{
            rbtnHombre.isChecked = false
            rbtnIndefinido.isChecked = false

            actualizarGeneroConductorSeleccionado("M")
        }

        rbtnIndefinido.setOnClickListener{
            rbtnHombre.isChecked = false
            rbtnMujer.isChecked = false

            actualizarGeneroConductorSeleccionado("I")
        }

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }

        // Tapping a row does the same as tapping its button, but the row also sets its button
        // checked, because the row's click does not check it.
        findViewById<View>(R.id.relaMujer).setOnClickListener {
            rbtnIndefinido.isChecked = false
            rbtnHombre.isChecked = false
            rbtnMujer.isChecked = true

            actualizarGeneroConductorSeleccionado("M")
        }

        findViewById<View>(R.id.relahombre).setOnClickListener {
            rbtnIndefinido.isChecked = false
            rbtnMujer.isChecked = false
            rbtnHombre.isChecked = true

            actualizarGeneroConductorSeleccionado("H")
        }

        findViewById<View>(R.id.relaIndefinido).setOnClickListener {
            rbtnIndefinido.isChecked = true
            rbtnHombre.isChecked = false
            rbtnMujer.isChecked = false

            actualizarGeneroConductorSeleccionado("I")
        }
    }

    //SE RELACIONA EL VIEWPUMP AL APP DE ANDROID
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
        }
    }

    /**
     * update changes only genero_conductor and keeps the document's other fields; if the user's
     * PASAJEROS document does not exist, the update fails and the failure branch shows the toast.
     */
    private fun actualizarGeneroConductorSeleccionado(genero: String){
        val mAuth = FirebaseAuth.getInstance()
        val mUser = mAuth.currentUser

        if (mUser != null) {
            val map: MutableMap<String, Any> = HashMap()
            map["genero_conductor"] = genero

            // The progress dialog is dismissed when the update succeeds or fails; a failure is told.
            val m_Dialog = SpotsDialog(this)
            m_Dialog.show()
            m_Dialog.setMessage("Actualizando Genero...")

            //ACTUALIZANDO GENERO DEL USUARIO ACTUAL
            val firestore = FirebaseFirestore.getInstance()
            firestore.collection(CommonClass().PASAJEROS).document(mUser.uid).update(map).addOnSuccessListener {
                m_Dialog.dismiss()

                //ENVIANDO MENSAJE POR EVENTBUS CON EL NUEVO GENERO
                val eventBusMessage = EventBusMessage()
                // The event is posted only after the write succeeds, so subscribers never get a
                // value that was not stored; it carries codigoApp 11 and the same letter that was
                // saved.
                eventBusMessage.codigoApp = 11
                eventBusMessage.genero = genero
                EventBus.getDefault().post(eventBusMessage)
            }.addOnFailureListener {
                m_Dialog.dismiss()
                Toast.makeText(this, "No se pudo actualizar el género", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
