package utilerias

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class Utilerias {

    /**
     * True when the package is installed on the device.
     */
    fun isPackageExisted(paquete: String, context: Context): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means it is present; flag 0 asks for no extra details.
            context.packageManager.getPackageInfo(paquete, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Opens the package's page in the Play Store app, or in the browser when there is no store app.
     */
    fun abrirplayStore(activity: Activity, paquete: String) {
        try {
            // Needs an app that handles the market scheme, normally the store app.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$paquete")))
        } catch (e: ActivityNotFoundException) {
            // Reached only when nothing handles the market link; the same page is opened over
            // https instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$paquete")))
        }
    }
}
