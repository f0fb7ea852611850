/*
 * Login screen that checks an email and password typed by the user and hands them to
 * FuncionesLogin.autoLogin, which takes over from there. onCreate sets up the font interceptor,
 * binds the views and links the register and forgot-password labels to their screens. At its end
 * it reads the stored credentials from Paper; when both are non-empty it turns on the remember
 * switch and logs in at once through existeCredencial and credencialesGuardadas. The
 * guardarContrasena flag and the optional scheduled-trip id from the intent go along with every
 * autoLogin call.
 */
package login

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.rm.rmswitch.RMSwitch
import com.tuyenmonkey.textdecorator.TextDecorator
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.paperdb.Paper
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import recuperar_contrasena.RecuperarContrasena
import registro.EnviarNumCelular
import utilerias.TransparentStatusBar

class Login : AppCompatActivity()  {

    /**
     * Assigned in onCreate before existeCredencial reads it; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var switchRecordarPass: RMSwitch
    lateinit var txtCorreo: EditText
    lateinit var txtPassword: EditText
    /**
     * Remember-password flag passed to autoLogin; the switch sets it, and existeCredencial sets it
     * true only when both stored values are non-empty, otherwise false.
     */
    var guardarContrasena = false
    /**
     * Null when the launching intent has no such extra; forwarded unchanged to every autoLogin
     * call.
     */
    private var idViajeProgramado: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configured before setContentView so the views inflated there, through the context
        // wrapped in attachBaseContext, get the default font.
        ViewPump.init(ViewPump.Companion.builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath("font/nunito-light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())
        setContentView(R.layout.activity_login)
        switchRecordarPass = findViewById<View>(R.id.switchRecordarPass) as RMSwitch
        // Must run before the Paper.book reads at the end of onCreate.
        Paper.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        idViajeProgramado = intent.getStringExtra("idViajeProgramado")
        TransparentStatusBar(this)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        txtCorreo = findViewById<View>(R.id.txtCorreo) as EditText
        txtPassword = findViewById<View>(R.id.txtPassword) as EditText
        val btnIrRegistrar = findViewById<View>(R.id.btnIrRegistrar) as TextView
        val btnOlvidePassword = findViewById<View>(R.id.btnOlvidePassword) as TextView
        // Each onCreate overwrites the companion reference, so it holds the most recently created
        // Login.
        login = this
        // The switch only updates the flag here; the value takes effect on the next autoLogin
        // call.
        switchRecordarPass.addSwitchObserver(object : RMSwitch.RMSwitchObserver {
            override fun onCheckStateChange(rmSwitch: RMSwitch, isChecked: Boolean) {
                Log.e("fecha: ", FieldValue.serverTimestamp().toString())
                Log.e("fecha2: ", Timestamp.now().toDate().toString())
                guardarContrasena = isChecked
            }
        })
        // autoLogin runs only when both fields are non-empty and the email is well formed; the two
        // checks after the if run on every tap, so an empty email with a typed password sets only
        // the "Correo necesario" error.
        findViewById<View>(R.id.btnLogin).setOnClickListener {
            if (!TextUtils.isEmpty(txtCorreo.text.toString()) && !TextUtils.isEmpty(txtPassword.text.toString()))
                if (!Patterns.EMAIL_ADDRESS.matcher(txtCorreo.text.toString()).matches()) txtCorreo.error = "Correo no valido" else {
                    val funcionesLogin = FuncionesLogin()
                    funcionesLogin.autoLogin(txtCorreo.text.toString(), txtPassword.text.toString(), txtCorreo, txtPassword, this, guardarContrasena, applicationContext, idViajeProgramado)
                    txtCorreo.error = null
                }
            if (TextUtils.isEmpty(txtCorreo.text.toString())) txtCorreo.error = "Correo necesario"
            if (TextUtils.isEmpty(txtPassword.text.toString())) txtPassword.error = "Contraseña necesaria"
        }
        // Underlines ranges 0 to 2 and 3 to 11 of the 11-character label.
        TextDecorator.decorate(btnIrRegistrar, "Registrarme")
                .underline(0, 2)
                .underline(3, 11)
                .build()
        btnIrRegistrar.setOnClickListener { startActivity(Intent(applicationContext, EnviarNumCelular::class.java)) }
        btnOlvidePassword.paintFlags = btnOlvidePassword.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        btnOlvidePassword.setOnClickListener { startActivity(Intent(applicationContext, RecuperarContrasena::class.java)) }
        // Reads the stored email and session mark and hands them to existeCredencial, so a screen
        // opened with saved credentials starts logging in before the user touches anything.
        existeCredencial(Paper.book().read(CommonClass().correo), Paper.book().read(CommonClass().password))
    }

    // Logs in automatically when both stored credentials are present
    fun credencialesGuardadas(user: String?, pwd: String?) {
        if (user != null && pwd != null) {
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                // Passes the fields and this activity so autoLogin can report errors on them, plus
                // idViajeProgramado from the launching intent, which may be null.
                // A stored uid of the kept session is sent as an empty password, so no new sign-in is made.
                FuncionesLogin().autoLogin(user, if (pwd == FirebaseAuth.getInstance().currentUser?.uid) "" else pwd, txtCorreo, txtPassword, this, guardarContrasena, applicationContext, idViajeProgramado)
            }
        }
    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation; newBase!! throws if the
     * system passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    companion object {
        var login: Login? = null
    }

    /**
     * Only the switch state differs between branches: it is turned on only when both stored values
     * are non-empty. Every branch re-reads both values and calls credencialesGuardadas, which logs
     * in only in that first case.
     */
    private fun existeCredencial(user: String?, pwd: String?) {
        if (user != null && pwd != null) {
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                switchRecordarPass.isChecked = true
                guardarContrasena = true
                credencialesGuardadas(Paper.book().read(CommonClass().correo), Paper.book().read(CommonClass().password))
            } else {
                guardarContrasena = false
                credencialesGuardadas(Paper.book().read(CommonClass().correo), Paper.book().read(CommonClass().password))
            }
        } else {
            guardarContrasena = false
            credencialesGuardadas(Paper.book().read(CommonClass().correo), Paper.book().read(CommonClass().password))
        }
    }
}
