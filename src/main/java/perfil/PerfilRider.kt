/*
 * Shows the signed-in rider's profile and lets the rider replace the profile photo. onCreate binds
 * the views, asks ConsultaFireBase for the rider record of the current Firebase user, and fills in
 * the name, email, phone, address and rating average when the callback delivers it. Taps on the
 * name, address and password icons hand off to FuncionesPerfil. Tapping the photo opens a menu
 * that either requests permissions and launches the camera into a new MediaStore entry, or starts
 * a gallery pick. Both results reach onActivityResult, which sends the image through RotateImage
 * and then uploads the rotated copy while a progress dialog is showing.
 */
package perfil

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import consulta.ConsultaFireBase

import dmax.dialog.SpotsDialog

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.DecimalFormat

import modelo.Rider

import mx.valrofen.appzounyrider.R

import utilerias.MyCallback

import com.squareup.picasso.Picasso

class PerfilRider : AppCompatActivity() {
    /**
     * Kept as a field because procesarImagen replaces its image long after onCreate has finished.
     */
    lateinit var imgFotoPerfil: ImageView
    lateinit var lblCalificacion: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil_rider)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
        // Installs a process-wide ViewPump setup whose default font only applies to views inflated
        // through the context that attachBaseContext wraps.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("font/nunito-light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
        val lblNombre = findViewById(R.id.lblNombre) as TextView
        imgFotoPerfil = findViewById(R.id.imgFotoPerfil) as ImageView
        val lblEmail = findViewById(R.id.lblEmail) as TextView
        val lblTelefono = findViewById(R.id.lblTelefono) as TextView
        val lblDireccion = findViewById(R.id.lblDireccion) as TextView
        lblCalificacion = findViewById(R.id.lblCalificacion)
        // With no signed-in user, nothing is fetched and the labels keep their layout text, but
        // the icon click listeners below are still registered.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // Fills the views from the rider handed to the callback; a null rider leaves every
            // label untouched.
            ConsultaFireBase().obtenerRider(object : MyCallback {
                override fun onCallback(rider: Rider?): Rider? {
                    if (rider != null) {
                        // The photo and address are only set when present, so the layout defaults
                        // stay visible otherwise.
                        if (rider.foto_perfil != null)
                            Picasso.get().load(rider.foto_perfil).into(imgFotoPerfil)
                        lblNombre.text = rider.nombre + " " + rider.apellidoPaterno
                        lblEmail.text = rider.correo
                        lblTelefono.text = rider.celular
                        if (rider.direccion != null)
                            lblDireccion.text = rider.direccion
                        var calificacion: Float
                        val df = DecimalFormat("#.##")
                        // The displayed score is rating divided by viajes_calificados. For
                        // example, 14 over 3 gives 4.666…, which "#.##" prints as 4.67, and 10
                        // over 4 prints as 2.5. The both-zero case is handled separately because
                        // 0f/0 would be NaN.
                        if (rider.rating == 0 && rider.viajes_calificados == 0) {
                            lblCalificacion.text = "0.0"
                        } else {
                            calificacion =
                                rider.rating.toFloat()/rider.viajes_calificados
                            Log.e("rating2", "" + calificacion)
                            lblCalificacion.text = df.format(calificacion).toString()
                        }
                        // Registered only after the rider has loaded, so the dialog receives the
                        // stored first name and paternal surname.
                        lblNombre.setOnClickListener {
                            FuncionesPerfil().mostrarDialogEditName(
                                this@PerfilRider,
                                lblNombre,
                                rider.nombre,
                                rider.apellidoPaterno
                            )
                        }
                    }
                    return null
                }
            }, user.uid)
        }
        findViewById<ImageView>(R.id.imgDireccion).setOnClickListener {
            FuncionesPerfil().mostrarDialogDireccion(this, lblDireccion)
        }
        findViewById<ImageView>(R.id.imgContrasena).setOnClickListener {
            // Reads the email label at click time, so it holds the rider's email only once the
            // callback has filled it in.
            FuncionesPerfil().cambiarPassword(this, lblEmail.text.toString())
        }
        findViewById<ImageView>(R.id.imbBack).setOnClickListener { finish() }
        imgFotoPerfil.setOnClickListener {
            mostrarMenuImagenPerfil()
        }
    }

    /**
     * Wrapping the base context is what routes inflation through the ViewPump font interceptor.
     * The !! throws if the framework passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    /**
     * Each menu option dismisses the dialog before acting, so the menu never stays open behind the
     * camera or the gallery.
     */
    fun mostrarMenuImagenPerfil() {
        val dialog = Dialog(this, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_menu_foto_perfil)
        var lblGaleria = dialog.findViewById(R.id.lblGaleria) as TextView
        var lblFoto = dialog.findViewById(R.id.lblFoto) as TextView
        var lblCancelar = dialog.findViewById(R.id.lblCancelar) as TextView
        lblCancelar.setOnClickListener {
            dialog.dismiss()
        }
        lblFoto.setOnClickListener {
            dialog.dismiss()
            askCameraPermission()
        }
        lblGaleria.setOnClickListener {
            dialog.dismiss()
            val pickPhoto = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            // Request code 2 selects the gallery branch in onActivityResult.
            startActivityForResult(pickPhoto, 2)
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Makes the dialog full width with a transparent window background, so only the layout's
        // own drawing shows.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Asks for both permissions together. The camera launches only when the report says every one
     * was granted; otherwise a toast explains why.
     */
    fun askCameraPermission() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Rationale dialog: OK lets Dexter continue the request, while Cancel or
                    // dismissing the dialog cancels it.
                    AlertDialog.Builder(this@PerfilRider)
                        .setTitle("Permissions Error!")
                        .setMessage("Please allow permissions to take photo with camera")
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->
                            dialog.dismiss()
                            token?.cancelPermissionRequest()
                        }
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            token?.continuePermissionRequest()
                        }
                        .setOnDismissListener { token?.cancelPermissionRequest() }
                        .show()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        launchCamera()
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "All permissions need to be granted to take photo",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }).check()
    }

    /**
     * The camera result carries no URI, so onActivityResult reads the target from this field. The
     * gallery branch overwrites it with the picked image's URI.
     */
    var fileUri: Uri? = null
    private fun launchCamera() {
        // An image row is created first so the camera app has a content URI to write the full-size
        // photo into.
        val values = ContentValues(1)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
        fileUri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app handles image capture, nothing is started and the menu simply closes.
        if (intent.resolveActivity(packageManager) != null) {

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            // Grants the camera app permission to read and write the content URI passed in
            // EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, 1)
        }
    }

    // Request code 1 comes from the camera, 2 from the gallery picker
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Each branch requires RESULT_OK, so a cancelled capture or pick falls through to
            // super and changes nothing.
            resultCode == RESULT_OK && requestCode == 1 -> {
                Log.e("foto", "Desde Camara")
                procesarImagen(fileUri)
            }
            resultCode == RESULT_OK && requestCode == 2 -> {
                fileUri = data?.data
                Log.e("foto", "DESDE GALERIA")
                procesarImagen(fileUri)
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * A null URI, such as a gallery result without data, is ignored. The progress dialog is shown
     * before rotation because rotar decodes and re-encodes the whole bitmap on this thread.
     */
    fun procesarImagen(fileUri: Uri?) {
        if (fileUri != null) {
            val mDialog = SpotsDialog(this)
            mDialog.show()
            mDialog.setMessage("Espere un momento...")
            val uriRotate =
                RotateImage().rotar(fileUri, this@PerfilRider)
            if (uriRotate != null) {
                // Previews the rotated copy right away, then passes the same dialog to upload;
                // only the failure branch below dismisses it here.
                imgFotoPerfil.setImageURI(uriRotate)
                FuncionesPerfil().upload(uriRotate, this@PerfilRider, mDialog)
            } else {
                mDialog.dismiss()
                Toast.makeText(
                    applicationContext,
                    "Error , Dispositivo no soporta librería",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
