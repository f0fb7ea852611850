/*
 * Holds stateless actions on the signed-in passenger's card documents in the TARJETAS_PASAJERO
 * subcollection. mostrarEliminar asks for confirmation and then calls eliminarTarjeta. That method
 * deletes the card document and posts sticky EventBus codes: 12 always, and 19 as well if the card
 * was the default. establecerPredeterminado commits one batch that sets the chosen card as default
 * and clears the previous one, which it finds in FormasPago's live card list, and then posts code
 * 13.
 */
package garveria

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import modelo.EventBusMessage
import org.greenrobot.eventbus.EventBus
import garveria.expande_tarjeta.DetalleTarjeta

class FuncionesFormaPago {

	fun mostrarEliminar(activity: Activity?, tarjeta: DetalleTarjeta) {
		// Dialogo de eliminar documento seleccionado previamente
		val dialogEliminarDocumento = Dialog(activity!!, android.R.style.Theme_Dialog)
		dialogEliminarDocumento.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialogEliminarDocumento.setContentView(R.layout.layout_eliminar)
		val btnEliminar = dialogEliminarDocumento.findViewById<Button>(R.id.btnEliminar)
		val btnCancelar = dialogEliminarDocumento.findViewById<TextView>(R.id.btnCancelar)
		val lblEliminar = dialogEliminarDocumento.findViewById<TextView>(R.id.lblTextoEliminar)
		lblEliminar.text = "¿Estás seguro de que deseas eliminar esta tarjeta?"
		btnCancelar.setOnClickListener {
			dialogEliminarDocumento.dismiss()
		}
		// Al aceptar borramos el documento de firebase - mantenimiento de usuario
		btnEliminar.setOnClickListener {
			// Cerramos el dialogo
			dialogEliminarDocumento.dismiss()
			// The dialog closes at once. The delete runs asynchronously, and its result arrives
			// only through the listeners in eliminarTarjeta.
			eliminarTarjeta(tarjeta)
		}
		dialogEliminarDocumento.window?.setSoftInputMode(
			  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		)
		dialogEliminarDocumento.window?.setLayout(
			  WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
		)
		//Make the dialog see through
		dialogEliminarDocumento.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialogEliminarDocumento.show()
	}

	/**
	 * Removes the card's own document, not the index document that FormasPago listens to.
	 */
	fun eliminarTarjeta(tarjeta: DetalleTarjeta) {
		// Borramos la informacion
		val fs = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS)
		val usuario = FirebaseAuth.getInstance().currentUser!!

		fs.document(usuario.uid).collection(CommonClass().TARJETAS_PASAJERO)
			  .document(tarjeta.documentID).delete()
			  .addOnSuccessListener {
				  Log.e("OK", "DocumentSnapshot successfully deleted!7")

				  val eventBusMessage = EventBusMessage()
				  eventBusMessage.codigoApp = 12
				  // A sticky post also reaches subscribers that are registered now. FormasPago's
				  // subscriber is not sticky, so it sees code 12 only while it is registered.
				  EventBus.getDefault().postSticky(eventBusMessage)

				  // Code 19 tells other listeners that no default card remains.
				  if (tarjeta.predeterminada) {

					  val mensajeSinPredeterminada = EventBusMessage()
					  mensajeSinPredeterminada.codigoApp = 19
					  EventBus.getDefault().postSticky(mensajeSinPredeterminada)

				  }
			  }.addOnFailureListener { e ->
				  Log.e("ERROR", "Error deleting document", e)
			  }
	}

	/**
	 * Marks one card as default; the card that was the default until now is cleared in the same batch.
	 */
	fun establecerPredeterminado(id: String, tarjeta: DetalleTarjeta) {
		val db = FirebaseFirestore.getInstance()
		// Every update in the batch is applied together or not at all.
		val batch = db.batch()

		val fs = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS)
		val usuario = FirebaseAuth.getInstance().currentUser!!

		// Marca la tarjeta como predeterminada
		val docRef = fs.document(usuario.uid).collection(CommonClass().TARJETAS_PASAJERO)
			  .document(id)
		batch.update(docRef, "predeterminado", true)
		// Example: if A is the default and B is chosen, the batch sets B true and A false. A card
		// that already has the chosen id is skipped. With no live FormasPago, only the chosen card
		// is updated.
		for (otra in FormasPago.formasPago?.arrTarjetasComprimida.orEmpty()) if (otra.predeterminado && otra.id_tarjeta != id) batch.update(fs.document(usuario.uid).collection(CommonClass().TARJETAS_PASAJERO).document(otra.id_tarjeta), "predeterminado", false)
		// Completion fires on failure too; code 13 is posted only if the batch committed.
		batch.commit().addOnCompleteListener {
			if (!it.isSuccessful) return@addOnCompleteListener
			val evento = EventBusMessage()
			evento.codigoApp = 13
			// Throws if the card has no descripcion or banco.
			evento.noTarjeta = tarjeta.descripcion!!
			evento.brand = tarjeta.banco!!
			evento.idTarjeta = id
			evento.tokenBeldalia = tarjeta.tokenBeldalia
			// Posted without sticky, so only subscribers registered at this moment receive code
			// 13.
			EventBus.getDefault().post(evento)
		}
	}
}
