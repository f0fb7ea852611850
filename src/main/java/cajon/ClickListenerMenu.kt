/*
 * Callback through which the drawer menu reports the position of the tapped item.
 */
package cajon

import android.view.View

interface ClickListenerMenu {
    fun onClick(vista: View, position: Int)
}
