package utilerias

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/**
 * Creating it makes the activity's status bar transparent, with the content drawn under it.
 */
class TransparentStatusBar(activity: Activity) {
    init {
        val window = activity.window
        // Translucent status draws its own shade, so it is cleared for statusBarColor to take
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Content is laid out under the status bar; LAYOUT_STABLE keeps the insets fixed when bars
        // show or hide.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }
}
