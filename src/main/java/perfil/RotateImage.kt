/*
 * Makes an upright copy of an image given by URI. It reads the EXIF orientation, rotates the
 * decoded bitmap by the matching angle, saves the result as a new MediaStore image and returns
 * that image's URI. It returns null when the MediaStore insert yields no path or an IOException is
 * thrown.
 */
package perfil

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException

class  RotateImage {
    fun rotar(fileUri: Uri, activity: Activity): Uri? {
        try {
            // This stream is used only for reading EXIF and is closed by use; getBitmap below
            // opens the URI again on its own.
            activity.contentResolver.openInputStream(fileUri).use {
                val ei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ExifInterface(
                    it
                ) else null
                // Without EXIF stream support, a 270 degree rotation is assumed
                val orientation =
                    ei?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                                ?: ExifInterface.ORIENTATION_ROTATE_270
                Log.e("ORIENTATION", orientation.toString())
                Log.e("ORIENTATION", "${ExifInterface.ORIENTATION_ROTATE_90}")
                Log.e("ORIENTATION", "${ExifInterface.ORIENTATION_ROTATE_180}")
                Log.e("ORIENTATION", "${ExifInterface.ORIENTATION_ROTATE_270}")
                var rotate = 0
                // Any orientation other than the three rotations, such as normal, undefined or the
                // flipped variants, leaves rotate at 0, so the copy keeps the source orientation.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        rotate = 270
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        rotate = 180
                    }
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        rotate = 90
                    }
                }
                val matrix = Matrix()
                matrix.postRotate(rotate.toFloat())
                Log.e("fileUri!!.path", fileUri.path.toString())
                val bitmap =
                    MediaStore.Images.Media.getBitmap(activity.contentResolver, fileUri)
                val rotatedBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                val bytes = ByteArrayOutputStream()
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // insertImage returns the new entry's URI as a string, or null, and a null path
                // becomes a null result.
                var path = MediaStore.Images.Media.insertImage(activity.contentResolver, rotatedBitmap, "Title", null)
                var uri = path?.let { Uri.parse(it) }
                Log.e("todo", "beiedwedwed")
                return uri
            }
        } catch (e: IOException) {
            Log.e("ORIENTATION",e.printStackTrace().toString())
            e.printStackTrace()
            return null
        }
    }
}
