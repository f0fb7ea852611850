/*
 * Initializes DroidNet when the application starts and removes all its connectivity listeners when
 * the system reports low memory.
 */
package obtero

import android.app.Application
import com.droidnet.DroidNet

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DroidNet.init(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        DroidNet.getInstance().removeAllInternetConnectivityChangeListeners()
    }

}
