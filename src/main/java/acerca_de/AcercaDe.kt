/*
 * Shows the app's label and installed version. onCreate sets the layout, requests portrait
 * orientation and sets up the ViewPump font before filling the two labels. The version comes from
 * the package info of this same package. attachBaseContext wraps the base context so the font
 * interceptor can act on this activity's views.
 */
package acerca_de

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import mx.valrofen.appzounyrider.R
import utilerias.TipoLetra

/**
 * About screen: the app's name (its manifest label) and the installed version.
 */
class AcercaDe : AppCompatActivity() {

    /**
     * Both labels are bound in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lblNombreApp: TextView
    lateinit var lblVersion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_acerca_de)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        TipoLetra().setTipoLetra()

        lblNombreApp = findViewById<View>(R.id.lblNombreApp) as TextView
        lblVersion = findViewById<View>(R.id.lblVersion) as TextView

        lblNombreApp.text = applicationInfo.loadLabel(packageManager)
        try {
            // If the lookup throws NameNotFoundException, only a log entry is written and the
            // version label keeps whatever the layout gave it.
            val info = packageManager.getPackageInfo(packageName, 0)
            lblVersion.text = "Versión " + info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("AcercaDe", "Version no encontrada", e)
        }

        // The back button only finishes this activity, returning to the screen below it.
        findViewById<View>(R.id.imbBack).setOnClickListener { finish() }
    }

    override fun attachBaseContext(newBase: Context?) {
        // newBase!! throws if the system passes null.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
