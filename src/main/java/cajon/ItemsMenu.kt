/*
 * Holds one drawer menu entry: its icon bitmap and its visible title.
 */
package cajon

import android.graphics.Bitmap

class ItemsMenu(
    var imagen: Bitmap,
    var titulo: String
)
