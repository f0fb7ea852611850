package utilerias

import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Observer of the process lifecycle: logs when the app comes to the foreground and when it goes to
 * the background.
 */
class AppLifecycleObserver : LifecycleObserver {

    /**
     * Fires when the first activity starts. ON_STOP fires after the last one stops, with a short
     * delay.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun enPrimerPlano() {
        Log.e("AppLifecycleObserver", "app en primer plano")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun enSegundoPlano() {
        Log.e("AppLifecycleObserver", "app en segundo plano")
    }
}
