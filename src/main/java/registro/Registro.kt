package registro

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.ceryle.radiorealbutton.RadioRealButtonGroup

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.SignInMethodQueryResult

import mx.valrofen.appzounyrider.R

class Registro : AppCompatActivity() {

    //esta variable guarda el numero de celular recibido en el intent
    lateinit var celular: String


    // VARIABLES
    var sexo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro)
        // The layout is kept in portrait, rotated only by the user's choice between portrait
        // orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)

        //recibimos el numero de celular
        celular = intent.getStringExtra("celular")


        //desempaquetar
        val txtNombre = findViewById<EditText>(R.id.txtNombre)
        val txtApellidos = findViewById<EditText>(R.id.txtApellidos)
        val txtPasswordConfirmar = findViewById<EditText>(R.id.txtPasswordConfirmar)
        val txtCorreo = findViewById<EditText>(R.id.txtCorreo)
        val txtPassword = findViewById<EditText>(R.id.txtPassword)
        val btnRegistrar = findViewById<Button>(R.id.btnRegistrar)
        val radioGroup = findViewById<RadioRealButtonGroup>(R.id.radioGroup)

        val txtApellidoMaterno = findViewById<EditText>(R.id.txtApellidoMaterno)

        //obtener el sexo
        radioGroup!!.onClickedButtonListener = RadioRealButtonGroup.OnClickedButtonListener { button, position ->

            if (position == 0) {//hombre
                // Position 0 maps to "H" and 1 maps to "M". Any other position keeps the previous
                // value, which is "" until a choice is made.
                sexo = "H"
            } else if (position == 1) {
                sexo = "M"
            }
        }


        //manejar cuando se hace clic en el boton de registar
        btnRegistrar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The form is validated before any network call. An invalid form stops here with
                // only field errors shown.
                val registrar = FuncionesRegistroRider()

                //verificar los datos ingresados
                if (registrar.validar(txtNombre, txtApellidos, txtPasswordConfirmar, txtCorreo, txtPassword,
                                sexo, applicationContext)) {

                    //verificar que el correo no se encentre registrado
                    val mAuth = FirebaseAuth.getInstance()

                    // The email is checked against existing accounts before linking, so a taken
                    // address is reported on the field instead of failing inside registro.
                    mAuth.fetchSignInMethodsForEmail(txtCorreo.text.toString()).addOnCompleteListener { task: Task<SignInMethodQueryResult?> ->
                        if (task.isSuccessful) {
                            // The !! operators throw if the query returns no result or no method
                            // list.
                            val result = task.result!!.signInMethods!!
                            // An address registered with a password or with an email link counts
                            // as already taken.
                            if (result.contains(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD)) {
                                txtCorreo.setError("Correo ya registrado")
                            } else if (result.contains(EmailAuthProvider.EMAIL_LINK_SIGN_IN_METHOD)) {
                                txtCorreo.setError("Correo ya registrado")
                            } else {

                                //el correo es valido
                                txtCorreo.setError(null)

                                //registrar al Rider
                                // The activity is passed so registro can attach its dialog and
                                // listener to it, then start the next screen and finish this one.
                                FuncionesRegistroRider().registro(txtNombre, txtApellidos, txtCorreo, txtPassword, sexo, applicationContext, this@Registro,
                                        celular, txtApellidoMaterno)
                            }
                        } else {
                            Toast.makeText(applicationContext, "No se pudo verificar el correo, intenta de nuevo", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }
}
