/*
 * Shows the new-card form, with the screen locked to portrait and kept on. When a user is signed
 * in, it fills the name, address and email fields from that user's rider record. As the card
 * number is typed, it adds dashes. The button runs FuncionesNuevaTarjeta.validar, and when that
 * passes it shows a waiting dialog, builds a Tarjeta from the digits and expiry, and hands
 * everything to RegistrarTarjeta.crearTarjetaBW.
 */
package garveria.nueva_tarjeta

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import beldalia.registro_tarjeta.RegistrarTarjeta

import com.google.firebase.auth.FirebaseAuth

import consulta.ConsultaFireBase

import dmax.dialog.SpotsDialog

import modelo.Rider
import modelo.Tarjeta

import mx.valrofen.appzounyrider.R

import utilerias.MyCallback

@Suppress("DEPRECATION")
class NuevaTarjeta : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nueva_tarjeta)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        //mantiene encendida la pantalla
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val txtNumeroTarjeta=findViewById<View>(R.id.txtNumeroTarjeta) as EditText
        val txtMes=findViewById<View>(R.id.txtMes) as EditText
        val txtAnio=findViewById<View>(R.id.txtAnio) as EditText
        val txtCCV=findViewById<View>(R.id.txtCCV) as EditText

        val txtNombre=findViewById<View>(R.id.txtNombre) as EditText
        val txtCorreo=findViewById<View>(R.id.txtCorreo) as EditText
        val txtDireccion=findViewById<View>(R.id.txtDireccion) as EditText
        val txtCP=findViewById<View>(R.id.txtCP) as EditText

        findViewById<ImageView>(R.id.imbBack).setOnClickListener { finish() }

        // The rider lookup runs only for a signed-in user; otherwise the contact fields start
        // empty and must be typed in.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {

            ConsultaFireBase().obtenerRider(
                object : MyCallback{
                    override fun onCallback(rider: Rider?): Rider? {
                        // A null rider leaves the fields as they are, and the callback's return
                        // value is always null.
                        if (rider!=null) {
                            txtNombre.setText(rider.nombre+" "+rider.apellidoPaterno)
                            txtDireccion.setText(rider.direccion)
                            txtCorreo.setText(rider.correo)
                        }
                        return null
                    }
                },currentUser.uid)
        }

        // agrega un guion cada 4 dígitos al escribir el número de tarjeta
        txtNumeroTarjeta.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Saving the length before each edit lets afterTextChanged tell typing from
                // deleting, so backspacing to 4 characters does not put the dash back.
                len = txtNumeroTarjeta.text.toString().length
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            var len = 0
            override fun afterTextChanged(s: Editable) {
                val noTarjeta = txtNumeroTarjeta.text.toString()
                // Typing the 4th digit gives length 4 with len 3, so "-" is appended. That append
                // fires this watcher again at length 5, which matches no check, so the dashes stop
                // at 4, 9 and 14 characters.
                if (noTarjeta.length == 4 && len < noTarjeta.length) {
                    txtNumeroTarjeta.append("-")
                }
                if (noTarjeta.length == 9 && len < noTarjeta.length) {
                    txtNumeroTarjeta.append("-")
                }

                if (noTarjeta.length == 14 && len < noTarjeta.length) {
                    txtNumeroTarjeta.append("-")
                }
            }
        })

        findViewById<View>(R.id.btnTarjeta).setOnClickListener {
            agregarTarjeta(txtNumeroTarjeta,txtMes,txtAnio,txtCCV,txtNombre,txtCorreo,txtDireccion,txtCP)
        }
    }

    private  fun agregarTarjeta(txtNumeroTarjeta:EditText,txtMes:EditText,txtAnio:EditText,txtCCV: EditText,txtNombre:EditText,
                    txtCorreo:EditText,txtDireccion:EditText,txtCP:EditText){

        // Nothing is created and no dialog appears unless every field passes validation.
        if (FuncionesNuevaTarjeta().validar(txtNumeroTarjeta,txtMes,txtAnio,txtCCV,txtNombre,txtCorreo,txtDireccion,txtCP)){
            val dial= SpotsDialog(this)
            dial.show()
            dial.setMessage("Espere un momento...")


            // The dashes are stripped so Tarjeta receives bare digits. The month and year are
            // parsed as integers, and the CCV stays text.
            val tarjeta = Tarjeta(
                txtNumeroTarjeta.text.toString().replace("-",""),
                txtMes.text.toString().toInt(),
                txtAnio.text.toString().toInt(),
                txtCCV.text.toString()
            )
            // When the intent has no "tarjetas" extra it reads as 0, so the card is sent as the
            // default; any nonzero count sends false.
            RegistrarTarjeta().crearTarjetaBW(tarjeta,dial,this,intent.getIntExtra("tarjetas",0)==0,
                txtNombre.text.toString(),txtCorreo.text.toString(),txtDireccion.text.toString(),txtCP.text.toString()
            )


        }
    }



}
