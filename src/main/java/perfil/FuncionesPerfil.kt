/*
 * Shows and handles profile-editing dialogs for the signed-in passenger, and uploads that
 * passenger's profile photo. Each dialog method inflates its own layout into a title-less Dialog
 * and wires a save button. It then sizes the window to full width with a transparent background
 * and shows it. The address and name handlers write to the passenger's Firestore document, keyed
 * by the Firebase Auth uid, and refresh the caller's label only on success. Password change goes
 * through Firebase Auth in order: reauthentication, then local checks, then the update. upload
 * stores the photo in Firebase Storage, then writes its download URL to the same document, closing
 * the caller's SpotsDialog at the end of that chain.
 */
package perfil

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import dmax.dialog.SpotsDialog
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

class FuncionesPerfil {

    /**
     * Set by upload to the spinner it receives; within this class it is only written, since upload
     * closes the spinner through its own parameter.
     */
    var dialog: AlertDialog?=null
    /**
     * With a null activity nothing is shown. lblDireccion is the caller's label, changed only
     * after Firestore accepts the new address.
     */
    fun mostrarDialogDireccion(activity: Activity?, lblDireccion: TextView){
        activity?.apply {
            val dialogDireccion= Dialog(this, android.R.style.Theme_Dialog)
            dialogDireccion.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogDireccion.setContentView(R.layout.layout_direccion)
            val btnGuardar: Button = dialogDireccion.findViewById(R.id.btnGuardar)
            val txtdireccion: EditText= dialogDireccion.findViewById(R.id.txtDireccion)

            btnGuardar.setOnClickListener {
                // isEmpty only rejects zero length, so an address made only of spaces, such as "
                // ", passes and is saved.
                if(txtdireccion.text.toString().isEmpty()){
                    txtdireccion.error="Dirección incorrecta"
                }else{
                    // A new spinner is created for each valid tap; it is shown before the write
                    // starts and closed by both outcomes below.
                    val dialog= SpotsDialog(this)
                    dialog.show()

                    // Requires a signed-in user: !! throws if currentUser is null when Save is
                    // tapped.
                    val user= FirebaseAuth.getInstance().currentUser!!
                    val currentUser= FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(user.uid)
                    // Only a successful write closes the dialogs and updates the label; on failure
                    // the spinner closes, the typed address is kept and an error is shown.
                    currentUser.update("direccion",txtdireccion.text.toString()).addOnSuccessListener {
                        dialog.dismiss()
                        dialogDireccion.dismiss()
                        lblDireccion.text= txtdireccion.text.toString()
                    }.addOnFailureListener {
                        dialog.dismiss()
                        txtdireccion.error="No se pudo guardar la dirección"
                    }
                }
            }

            // Window settings go after setContentView and before show: the keyboard stays hidden
            // on open, the dialog fills the screen width and wraps its height, and the transparent
            // background lets the layout's own background show.
            dialogDireccion.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialogDireccion.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogDireccion.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogDireccion.show()
        }
    }

    /**
     * activity must be non-null, as !! throws otherwise; correo fills the label whose text later
     * becomes the reauthentication email.
     */
    fun cambiarPassword(activity: Activity?, correo:String?){
        val dialogCambiarPassword= Dialog(activity!!, android.R.style.Theme_Dialog)
        dialogCambiarPassword.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogCambiarPassword.setContentView(R.layout.layout_dialog_cambiar_pass)
        val txtCorreo:TextView= dialogCambiarPassword.findViewById(R.id.lblCorreo)
        val txtPasswordActual:EditText=dialogCambiarPassword.findViewById(R.id.txtPasswordActual)
        val txtNuevoPassword:EditText=dialogCambiarPassword.findViewById(R.id.txtNuevaContrasena)
        val txtPasswordConfirmar:EditText=dialogCambiarPassword.findViewById(R.id.txtPasswordConfirmar)

        txtCorreo.text=correo
        val btnGuardar:Button=dialogCambiarPassword.findViewById(R.id.btnGuardar)
        btnGuardar.setOnClickListener {
            // Shown before any check, so every branch below ends by dismissing it.
            val dialog = SpotsDialog(activity)
            dialog.show()
            dialog.setMessage("Espera un momento...")

            val currentUser = FirebaseAuth.getInstance().currentUser
            // The email is read back from the label filled with correo, not from the Firebase
            // user, so the credential pairs whatever email was passed in with the typed current
            // password.
            val credential = EmailAuthProvider
                .getCredential(
                    txtCorreo.text.toString(),
                    txtPasswordActual.text.toString()
                )
            // Prompt the user to re-provide their sign-in credentials
            currentUser?.let { usuario ->
                usuario.reauthenticate(credential)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The new-password checks run only after the current password is
                            // confirmed, so a wrong current password is reported first even when
                            // the new one is also too short.
                            txtPasswordActual.error = null
                            // More than five characters are required: "abc12" (5) is rejected as
                            // too short, while "abc123" (6) passes.
                            if (txtNuevoPassword.text.toString().length > 5) {
                                txtNuevoPassword.error = null
                                // Compared as exact strings with no trimming, so "abc123" and
                                // "abc123 " count as different.
                                if (txtNuevoPassword.text.toString() == txtPasswordConfirmar.text.toString()) {
                                    txtNuevoPassword.error = null
                                    usuario.updatePassword(txtNuevoPassword.text.toString())
                                        .addOnCompleteListener { task ->
                                            if (task.isSuccessful) {
                                                dialog.dismiss()
                                                dialogCambiarPassword.dismiss()
                                            } else {
                                                // On failure the password dialog stays open with its
                                                // fields intact, so the user can retry.
                                                txtNuevoPassword.error = "No se pudo cambiar la contraseña"
                                                dialog.dismiss()
                                            }
                                        }
                                } else {
                                    txtNuevoPassword.error = "Contraseñas no coinciden"
                                    dialog.dismiss()

                                }
                            } else {
                                txtNuevoPassword.error = "Contraseña muy corta"
                                dialog.dismiss()
                            }
                        } else {
                            txtPasswordActual.error = "Contraseña Incorrecta"
                            dialog.dismiss()
                        }
                    }
            }
        }
        // Same window setup as the address dialog, applied once before the dialog is shown.
        dialogCambiarPassword.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogCambiarPassword.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialogCambiarPassword.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogCambiarPassword.show()
    }

    /**
     * nombre and apellidos prefill the two fields; after saving, the label shows them joined by
     * one space, so "N" and "A" give "N A".
     */
    fun mostrarDialogEditName(activity: Activity?, lblNombre: TextView,nombre:String, apellidos:String ){
        activity?.apply {
            val dialogEditarNombre=Dialog(this,android.R.style.Theme_Dialog)
            dialogEditarNombre.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogEditarNombre.setContentView(R.layout.layout_dialog_edit_name)
            val txtNombre: TextView=dialogEditarNombre.findViewById(R.id.txtNombre)
            val txtApellidos:TextView=dialogEditarNombre.findViewById(R.id.txtApellidos)

            txtApellidos.text=apellidos
            txtNombre.text=nombre
            val btnGuardar: Button=dialogEditarNombre.findViewById(R.id.btnGuardar)

            btnGuardar.setOnClickListener {
                // update changes only the keys in this map and leaves the document's other fields
                // as they are; the surname field is stored under apellidoPaterno.
                val datos=HashMap<String,Any>()
                datos["nombre"]= txtNombre.text.toString()
                datos["apellidoPaterno"]=txtApellidos.text.toString()
                // The dialog closes and the label changes only when the update succeeds.
                FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(FirebaseAuth.getInstance().currentUser!!.uid).update(datos).addOnSuccessListener {
                    dialogEditarNombre.dismiss()
                    lblNombre.text=txtNombre.text.toString()+" "+txtApellidos.text.toString()
                }
            }
            dialogEditarNombre.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialogEditarNombre.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialogEditarNombre.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogEditarNombre.show()
        }
    }

    /**
     * perfil serves as the Context for the failure Toast, and dialog is a spinner the caller has
     * already shown. With a null fileUri nothing is uploaded and only a log line is written.
     */
    fun upload( fileUri: Uri?, perfil : PerfilRider, dialog: SpotsDialog ){
        this.dialog=dialog
        val storageRef= FirebaseStorage.getInstance().reference
        // The uri's last segment is nested under a node named after the uid plus ".jpg": for uid
        // "abc" and a uri ending in "42", the file goes to Pasajeros/abc/Perfil/abc.jpg/42.
        val imagenesPerfil=storageRef.child("Pasajeros").child(FirebaseAuth.getInstance().currentUser!!.uid).child("Perfil").child(FirebaseAuth.getInstance().currentUser!!.uid+".jpg")
        if( fileUri!=null){
            Log.e("foto","no es null fileuri")
            // lastPathSegment!! throws for a uri that has no path segments.
            val fotoPerfilRef = imagenesPerfil.child(fileUri.lastPathSegment!!)
            // This try only covers exceptions thrown while starting the upload; a failed upload,
            // download URL lookup or Firestore update never reaches the catch: fallo closes the
            // spinner and tells it.
            val fallo = OnFailureListener {
                dialog.dismiss()
                Toast.makeText(perfil, "No se pudo cambiar la foto", Toast.LENGTH_SHORT).show()
            }
            try {
                // The three steps run in order, each started from the previous one's success:
                // upload the file, fetch its download URL, then store that URL as foto_perfil.
                fotoPerfilRef.putFile(fileUri).addOnSuccessListener {
                    fotoPerfilRef.downloadUrl.addOnSuccessListener{
                        val datos=hashMapOf<String,Any>("foto_perfil" to it.toString())
                        FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS).document(FirebaseAuth.getInstance().currentUser!!.uid).update(datos)
                            .addOnSuccessListener {
                                Log.e("foto", "_actualizada")
                                // Success closes the spinner without a message; only failures show
                                // a Toast.
                                dialog.dismiss()
                            }.addOnFailureListener(fallo)
                    }.addOnFailureListener(fallo)
                }.addOnFailureListener(fallo)
            }catch (e:Exception){
                // Exceptions thrown while starting the upload close the spinner and are logged,
                // with no Toast.
                dialog.dismiss()
                Log.e("foto","error ñeñe "+e.toString())
            }
        }else{
            Log.e("foto", "null")
        }
    }

}
