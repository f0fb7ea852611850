/*
 * Shows the signed-in passenger's saved payment cards and keeps the list live from a Firestore
 * snapshot listener on the passenger's Indices/Tarjetas document. Each field of that document is
 * one card: its key is the card id and its value is a map converted into Tarjeta. Each snapshot
 * rebuilds all three lists and the adapter. An EventBus message with code 12 shows a waiting
 * dialog, and the next snapshot with data closes it. The static instance exposes the current card
 * list to FuncionesFormaPago.establecerPredeterminado, and onDestroy clears it again.
 */
package garveria

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import dmax.dialog.SpotsDialog
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.ArrayList
import modelo.EventBusMessage
import modelo.Tarjeta
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import garveria.expande_tarjeta.AdapterTarjetas
import garveria.expande_tarjeta.ModeloExpandible
import garveria.expande_tarjeta.DetalleTarjeta
import garveria.nueva_tarjeta.NuevaTarjeta

class FormasPago : AppCompatActivity() {
	/**
	 * Replaced with a new list for every card, so each ModeloExpandible holds exactly one
	 * DetalleTarjeta.
	 */
	lateinit var arrTarjetaExpandida: ArrayList<DetalleTarjeta>
	lateinit var arrTarjetasExpandibles: ArrayList<ModeloExpandible>
	/**
	 * Plain Tarjeta objects in snapshot order. The add-card button reads its size, and
	 * establecerPredeterminado reads it through formasPago to find the current default.
	 */
	lateinit var arrTarjetasComprimida: ArrayList<Tarjeta>
	lateinit var adapterTarjetas: AdapterTarjetas
	lateinit var recyclerView: RecyclerView
	/**
	 * Created on event code 12 and dismissed by the next snapshot whose data map is present.
	 */
	var dialog: SpotsDialog? = null
	var listenerRegistration: ListenerRegistration? = null

	companion object {
		/**
		 * Holds the most recently created instance until that instance is destroyed.
		 */
		var formasPago: FormasPago? = null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_formas_pago)
		// onResume registers too, and EventBus throws when a subscriber registers twice, so every
		// registration is guarded.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this)
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
		formasPago = this
		ViewPump.init(ViewPump.builder()
			  .addInterceptor(CalligraphyInterceptor(
				    CalligraphyConfig.Builder()
						  .setDefaultFontPath("font/nunito-light.ttf")
						  .setFontAttrId(R.attr.fontPath)
						  .build()))
			  .build())
		findViewById<View>(R.id.imbBack).setOnClickListener {
			finish()
		}
		recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
		val layoutManager = LinearLayoutManager(this)
		recyclerView.layoutManager = layoutManager
		// The listener is attached before the button below can be used, but arrTarjetasComprimida
		// is only assigned once the first snapshot arrives, so a tap before then does nothing.
		obtenerListadoIndice()
		findViewById<View>(R.id.btnTarjeta).setOnClickListener {
			// Passes how many cards are already saved, for example 2 for two index fields.
			if (::arrTarjetasComprimida.isInitialized) this.startActivity(Intent(applicationContext, NuevaTarjeta::class.java).putExtra("tarjetas", arrTarjetasComprimida.size))
		}

	}

	/**
	 * Default thread mode: runs on whichever thread posts the message.
	 */
	@Subscribe()
	fun onEvent(eventBusMessage: EventBusMessage) {
		Log.e(" FormasPago", "" + eventBusMessage.codigoApp)

		// Code 12 is posted by eliminarTarjeta after a card document is deleted. Any earlier
		// dialog is dismissed first so only one stays on screen.
		if (eventBusMessage.codigoApp == 12) {
			dialog?.dismiss()
			dialog = SpotsDialog(this)
			dialog?.show()
			dialog?.setMessage("Espere un momento...")
		}
	}

	private fun obtenerListadoIndice() {
		// Obtiene el indice de tarjetas
		val fs = FirebaseFirestore.getInstance().collection(CommonClass().PASAJEROS)
		// Throws if no user is signed in.
		val usuario = FirebaseAuth.getInstance().currentUser!!


		val docRef = fs.document(usuario.uid).collection("Indices").document("Tarjetas")
		// Fires once with the current document and again after each change, until the registration
		// is removed in onDestroy.
		listenerRegistration = docRef.addSnapshotListener() { snapshot, e ->
			if (e != null) {
				Log.e("error", "Listen failed!", e)
				return@addSnapshotListener
			}
			Log.e("Consulta", "Tarjetas")
			// If the snapshot or its data is null (for example, the document does not exist), only
			// the plain list is emptied. The adapter is left as it was.
			if (snapshot != null) {
				// Si existe ese documento con ese campo
				if (snapshot.data != null) {
					arrTarjetaExpandida = ArrayList()
					arrTarjetasExpandibles = ArrayList()
					arrTarjetasComprimida = ArrayList()
					snapshot.data?.let {
						Log.e("Hola", it.size.toString())
						if (it.size > 0) {
							// Recorremos el documento
							for (entry in it.entries) {
								val idTarjeta = entry.key
								val datosTarjeta = entry.value
								// Example: a field "abc" holding mes 5 and anio 27 gives
								// DetalleTarjeta("abc", …, "5/27", …) inside
								// ModeloExpandible("abc", …).
								arrTarjetaExpandida = ArrayList()
								val gson = Gson()
								// Round-trips the Firestore map through a Gson JSON tree so its
								// keys fill the Tarjeta properties of the same name.
								val elementoDom = gson.toJsonTree(datosTarjeta)
								val tarjeta = gson.fromJson(elementoDom, Tarjeta::class.java)
								Log.e("Hola", tarjeta.tarjeta.toString())
								arrTarjetasComprimida.add(tarjeta)

								//item expandido
								arrTarjetaExpandida.add(DetalleTarjeta(
									  idTarjeta,
									  tarjeta.tarjeta,
									  tarjeta.brand,
									  "${tarjeta.mes}/${tarjeta.anio}",
									  tarjeta.tokenBeldalia,
									  tarjeta.predeterminado)
								)
								//item comprimido
								arrTarjetasExpandibles.add(
									  ModeloExpandible(
											idTarjeta, arrTarjetaExpandida, tarjeta
									  )
								)
							}
							adapterTarjetas = AdapterTarjetas(
								  this,
								  arrTarjetasExpandibles
							)
							recyclerView.adapter = adapterTarjetas
							adapterTarjetas.notifyDataSetChanged()
						} else {
							// An empty index document still installs an adapter over the empty
							// list, so cards from an earlier snapshot disappear.
							arrTarjetaExpandida = ArrayList()

							adapterTarjetas = AdapterTarjetas(
								  this,
								  arrTarjetasExpandibles
							)
							recyclerView.adapter = adapterTarjetas
							adapterTarjetas.notifyDataSetChanged()
						}
						dialog?.dismiss()
						// Makes the let block yield a non-null value, so the run branch is reached
						// only when data reads null.
						Unit
					} ?: run {
						arrTarjetasComprimida = ArrayList()

					}

				} else {
					arrTarjetasComprimida = ArrayList()
				}

			} else {
				arrTarjetasComprimida = ArrayList()

			}

		}
	}

	override fun onDestroy() {
		// The listener is removed first so no snapshot callback touches this destroyed activity.
		listenerRegistration?.remove()
		EventBus.getDefault().unregister(this)
		// Cleared only if no newer instance has already replaced it.
		if (formasPago == this) formasPago = null
		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this)
	}

	override fun attachBaseContext(newBase: Context?) {
		// Wrapping the base context lets ViewPump apply the default font set in onCreate.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
	}

}
