/*
 * Exercises the rider profile screen PerfilRider. abrirPerfil registers Galeria as the media
 * store, seeds and signs in a rider, and opens the screen. Edits go through dialogs that dialogo
 * opens and llenar fills and saves; the Pasajeros document, read through doc, and the field errors
 * show what was kept. Photos come from a gallery pick or a camera capture: imagen writes a real
 * image where the chosen URI points, and fotoSubida checks the uploaded URL. The last part freezes
 * frame callbacks and steps the clock by hand, to check that spinners close when writes fail.
 */
package pruebas

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.*
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.*
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import perfil.PerfilRider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Android's media store, which Robolectric lacks: each inserted image is a file. */
private class Galeria : ContentProvider() {
    /**
     * createTempFile makes a unique path as a file; deleting it and calling mkdirs turns that path
     * into the folder for the images.
     */
    val dir: File = File.createTempFile("galeria", "").apply { delete(); mkdirs() }
    /**
     * Counts inserts: the first insert gets segment "1" and the next "2", so each image has its
     * own file.
     */
    var n = 0
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++n}")
    /**
     * The last path segment names the file in dir; parseMode turns a mode string such as "w" or
     * "r" into open flags, and "w" creates the file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1
    /**
     * query always answers null; only insert and openFile carry images.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = "image/jpeg"
}

/** PerfilRider opened from the drawer's intent, for a signed-in rider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfilTest {
    @Before fun preparar() = Escena.preparar()

    private lateinit var uid: String

    private fun abrirPerfil(extra: Map<String, Any?>): PerfilRider {
        // Registered before the activity opens, so MediaStore URIs resolve to Galeria both for the
        // screen and for imagen.
        Robolectric.setupContentProvider(Galeria::class.java, MediaStore.AUTHORITY)
        // uid is kept for doc and fotoSubida, so abrirPerfil must run before either of them.
        uid = Escena.pasajero(extra = extra)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1")
        val perfil = Robolectric.buildActivity(PerfilRider::class.java, Intent(Escena.app, PerfilRider::class.java)).setup().get()
        Escena.idle()
        return perfil
    }

    /**
     * Reads result without waiting, so the fetch must already be complete.
     */
    private fun doc() = Escena.db.collection("Pasajeros").document(uid).get().result!!

    /** Taps [vista], fills the dialog it opens (id to text) and saves; gives the dialog. */
    private fun dialogo(a: Activity, vista: Int, vararg textos: Pair<Int, String>): Dialog {
        a.findViewById<View>(vista).performClick()
        val d = ShadowDialog.getLatestDialog()
        llenar(d, *textos)
        return d
    }
    /**
     * Also used on an already open dialog to retry with new texts; the save click is followed by
     * idle so the save's callbacks run before the assertions.
     */
    private fun llenar(d: Dialog, vararg textos: Pair<Int, String>) {
        textos.forEach { (id, t) -> d.findViewById<EditText>(id).setText(t) }
        d.findViewById<View>(R.id.btnGuardar).performClick(); Escena.idle()
    }

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Puts a small image where [uri] points, as the camera or the gallery would; gives [uri]. */
    private fun imagen(uri: Uri) = uri.also {
        // Writes an 8 by 6 RGB image as PNG through the resolver, so it lands in Galeria's file
        // for that URI.
        Escena.app.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it) }
    }

    /** foto_perfil is the download URL of the upload of RotateImage's copy (a new gallery image), not of [foto] itself. */
    private fun fotoSubida(foto: Uri) {
        // The upload finishes asynchronously, and the URL appears in the document once it is done.
        Escena.esperar { doc().getString("foto_perfil") != null }
        val url = Uri.parse(doc().getString("foto_perfil"))
        // The path holds the rider's storage folder for the profile image, and its last segment
        // differs from the picked image's, so the copy is what was uploaded.
        assertTrue(url.path!!.contains("Pasajeros/$uid/Perfil/$uid.jpg/") && url.lastPathSegment != foto.lastPathSegment)
        // The URL's path names a local file, which must not be empty.
        assertTrue(File(url.path!!).length() > 0)
    }

    @Test fun perfilMuestraYEditaAlPasajero() {
        val perfil = abrirPerfil(mapOf("direccion" to "Calle 1", "rating" to 9, "viajes_calificados" to 2))
        // A rating of 9 over viajes_calificados 2 shows as 4.5.
        assertEquals(listOf("Ana López", "ana@correo.mx", "55-1234-5678", "Calle 1", "4.5"),
            listOf(R.id.lblNombre, R.id.lblEmail, R.id.lblTelefono, R.id.lblDireccion, R.id.lblCalificacion).map { texto(perfil, it) })

        dialogo(perfil, R.id.lblNombre, R.id.txtNombre to "Ana María", R.id.txtApellidos to "López Ruiz")
        assertEquals("Ana María López Ruiz", texto(perfil, R.id.lblNombre))
        // The name dialog writes the first name to nombre and the surnames field to
        // apellidoPaterno.
        assertEquals("Ana María" to "López Ruiz", doc().getString("nombre") to doc().getString("apellidoPaterno"))

        dialogo(perfil, R.id.imgDireccion, R.id.txtDireccion to "Av. Reforma 10")
        assertEquals("Av. Reforma 10" to "Av. Reforma 10", texto(perfil, R.id.lblDireccion) to doc().getString("direccion"))

        dialogo(perfil, R.id.imgContrasena, R.id.txtPasswordActual to "secreta1", R.id.txtNuevaContrasena to "nueva123", R.id.txtPasswordConfirmar to "nueva123")
        // isSuccessful is read without waiting, so the new password must work at once.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "nueva123").isSuccessful)

        perfil.findViewById<View>(R.id.imgFotoPerfil).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lblGaleria).performClick()
        // Takes the pick request that the gallery option started, so a later call sees only newer
        // requests.
        val elegir = shadowOf(perfil).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, elegir.intent.action)
        val elegida = imagen(Escena.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!)
        // Delivers the chosen image to the screen as a gallery would.
        shadowOf(perfil).receiveResult(elegir.intent, Activity.RESULT_OK, Intent().setData(elegida))
        fotoSubida(elegida)
    }

    @Test fun erroresDelPerfilYFotoDeCamara() {
        val perfil = abrirPerfil(emptyMap())
        // With no rating fields, the score shows 0.0.
        assertEquals("0.0", texto(perfil, R.id.lblCalificacion))

        val direccion = dialogo(perfil, R.id.imgDireccion)
        // An empty address is refused: the dialog stays open and nothing is saved.
        assertEquals("Dirección incorrecta", direccion.findViewById<EditText>(R.id.txtDireccion).error)
        assertTrue(direccion.isShowing && doc().getString("direccion") == null)

        // A wrong current password is flagged on its own field.
        val clave = dialogo(perfil, R.id.imgContrasena, R.id.txtPasswordActual to "mala")
        assertEquals("Contraseña Incorrecta", clave.findViewById<EditText>(R.id.txtPasswordActual).error)
        // Each case keeps the current password right: "corta" has five letters and is refused as
        // too short, and "nueva124" differs from "nueva123".
        for ((nueva, otra, error) in listOf(Triple("corta", "corta", "Contraseña muy corta"), Triple("nueva123", "nueva124", "Contraseñas no coinciden"))) {
            llenar(clave, R.id.txtPasswordActual to "secreta1", R.id.txtNuevaContrasena to nueva, R.id.txtPasswordConfirmar to otra)
            assertEquals(error, clave.findViewById<EditText>(R.id.txtNuevaContrasena).error)
        }
        // The dialog stays open and the old password still signs in, so neither case changed it.
        assertTrue(clave.isShowing && FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.mx", "secreta1").isSuccessful)

        shadowOf(Escena.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Grants what the camera option checks and gives ACTION_IMAGE_CAPTURE an activity to
        // resolve to.
        shadowOf(Escena.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camara"; name = "Camara" } })
        perfil.findViewById<View>(R.id.imgFotoPerfil).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lblFoto).performClick()
        Escena.idle()
        val camara = shadowOf(perfil).nextStartedActivityForResult
        // The capture is started with request code 1.
        assertEquals(1, camara.requestCode)
        // The camera writes to the URI passed as EXTRA_OUTPUT, so the image is placed there before
        // the result comes back with no data.
        val tomada = imagen(camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)
        shadowOf(perfil).receiveResult(camara.intent, Activity.RESULT_OK, null)
        fotoSubida(tomada)

        // Offline or refused writes: each spinner closes and the failure is told.
        ShadowChoreographer.setPaused(true) // frames only as the clock moves: a SpotsDialog left open animates endlessly
        // Steps the main looper ten times by 20 ms, 200 ms in all, so pending callbacks and a
        // bounded number of frames run.
        val fotograma = { repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }
        // The spinner is the latest dialog shown.
        val giraSpinner = { ShadowDialog.getLatestDialog().isShowing }
        // Makes the next password update fail as if offline.
        FirebaseAuth.offlineForTests("updatePassword")
        llenar(clave, R.id.txtPasswordActual to "secreta1", R.id.txtNuevaContrasena to "nueva123", R.id.txtPasswordConfirmar to "nueva123"); fotograma()
        assertEquals("No se pudo cambiar la contraseña", clave.findViewById<EditText>(R.id.txtNuevaContrasena).error)
        assertFalse(giraSpinner())
        // Refuses writes to this rider's document, so the address save and the photo update below
        // both fail.
        FirebaseFirestore.denyForTests("Pasajeros/$uid")
        val otra = dialogo(perfil, R.id.imgDireccion, R.id.txtDireccion to "Av. Reforma 10"); fotograma()
        assertEquals("No se pudo guardar la dirección", otra.findViewById<EditText>(R.id.txtDireccion).error)
        assertFalse(giraSpinner())
        perfil.findViewById<View>(R.id.imgFotoPerfil).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lblGaleria).performClick()
        val elegir = shadowOf(perfil).nextStartedActivityForResult
        val elegida = imagen(Escena.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!)
        shadowOf(perfil).receiveResult(elegir.intent, Activity.RESULT_OK, Intent().setData(elegida)); fotograma()
        // The photo failure is reported as a toast.
        assertEquals("No se pudo cambiar la foto", ShadowToast.getTextOfLatestToast())
        assertFalse(giraSpinner())
    }
}
