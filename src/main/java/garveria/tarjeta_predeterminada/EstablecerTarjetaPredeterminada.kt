/*
 * Lists the signed-in passenger's cards and lets a tap make one of them the default. The list
 * comes from a live listener on the passenger's Tarjetas index document, whose field values are
 * each converted into a Tarjeta, and every snapshot rebuilds both the list and the adapter. A tap
 * resolves the row to its card and runs a batched Firestore write on the per-card documents. Once
 * that write succeeds, it posts an EventBus message carrying the chosen card. The listener is
 * removed in onDestroy.
 */
package garveria.tarjeta_predeterminada

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.WriteBatch

import com.google.gson.Gson

import dmax.dialog.SpotsDialog

import modelo.EventBusMessage
import modelo.Tarjeta

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

class EstablecerTarjetaPredeterminada  : AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var  adapterMetodosPago: AdapterMetodosPago
    lateinit var arrTarjetasComprimida:ArrayList<Tarjeta>
    /**
     * Kept so onDestroy can detach the snapshot listener; it stays null until obtenerListadoIndice
     * runs.
     */
    var listenerRegistration: ListenerRegistration? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tarjeta_predeterminada)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
         recyclerView = findViewById(R.id.recyclerMetodosPago)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        findViewById<View>(R.id.imbBack).setOnClickListener { view: View? -> finish() }
        // Runs after the RecyclerView has its layout manager, because each snapshot sets a new
        // adapter on it.
        obtenerListadoIndice()
    }

    private fun obtenerListadoIndice(){
        var db: FirebaseFirestore? = FirebaseFirestore.getInstance()
        var refCliente: CollectionReference? = db!!.collection(CommonClass().PASAJEROS)
        var currentUserPasajero:FirebaseUser  = FirebaseAuth.getInstance().currentUser!!;

        // The listener stays attached for the activity's lifetime; it fires once with the current
        // document and again on every change to it.
        listenerRegistration = refCliente!!.document(currentUserPasajero.uid).collection("Indices").document("Tarjetas")
            .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    if (e != null) {
                        Log.e("Error", "Listen failed!", e)
                        return
                    }
                    Log.e("Consulta","Listado_tarjeta , seleccionar predeterminada")
                    if (snapshot != null) {
                        val mapOfFields: Map<String?, Any?>? = snapshot.getData()
                        if (mapOfFields != null) {
                            // A fresh list per snapshot, so cards removed from the index disappear
                            // rather than pile up; the click handler and establecerPredeterminado
                            // read this field when they run, so they see the latest list.
                            arrTarjetasComprimida =  ArrayList<Tarjeta>()
                            for ((key, value) in mapOfFields) {
                                val gson = Gson()
                                // Each field value is turned into a JSON tree and bound by Gson
                                // onto Tarjeta's properties; the field key itself is not used.
                                val jsonTree = gson.toJsonTree(value)
                                val tarjeta: Tarjeta = gson.fromJson(jsonTree, Tarjeta::class.java)
                                Log.e("Hola","${tarjeta.tarjeta}")

                                arrTarjetasComprimida.add(tarjeta)
                            }




                            // A new adapter is created for every snapshot, so the click listener
                            // below has to be registered again each time.
                            adapterMetodosPago = AdapterMetodosPago(arrTarjetasComprimida, applicationContext)
                            recyclerView.setAdapter(adapterMetodosPago)

                            adapterMetodosPago.setOnClickListener(object:View.OnClickListener{
                                override fun onClick(view: View) {
                                    // getChildAdapterPosition maps the tapped row view back to its
                                    // index in the list this adapter shows.
                                    var tarjeta:Tarjeta = arrTarjetasComprimida.get(recyclerView.getChildAdapterPosition(view));
                                    establecerPredeterminado(tarjeta)
                                }
                            })

                        }
                    }
                }
            })
    }

    /**
     * Writes predeterminado=true on the chosen card's document under the passenger's cards
     * collection, and false on the card that was the default until now, in the same batch.
     */
    fun establecerPredeterminado(tarjeta:Tarjeta){

        val spotsDialog = SpotsDialog(this@EstablecerTarjetaPredeterminada)
        spotsDialog.show()
        spotsDialog.setMessage("Espere un momento...")

        var db: FirebaseFirestore? = FirebaseFirestore.getInstance()
        // A batch commits all of its updates together or none of them, so a partial write cannot
        // leave both the chosen card and the old default flagged.
        var batch: WriteBatch = db!!.batch();

        var refCliente: CollectionReference? = db.collection(CommonClass().PASAJEROS)
        var currentUserPasajero:FirebaseUser  = FirebaseAuth.getInstance().currentUser!!;
        // Writes go to the per-card documents in TARJETAS_PASAJERO, keyed by id_tarjeta, not to
        // the index document the list is read from.
        var refPredeterminando: DocumentReference = refCliente!!.document(currentUserPasajero.uid).collection(CommonClass().TARJETAS_PASAJERO).document(tarjeta.id_tarjeta)
        batch.update(refPredeterminando,"predeterminado",true);
        // Example: with A flagged default and B tapped, the batch sets B to true and A to false;
        // tapping A itself writes only A=true, since the loop skips the chosen id.
        for (otra in arrTarjetasComprimida) if (otra.predeterminado && otra.id_tarjeta != tarjeta.id_tarjeta) batch.update(refCliente.document(currentUserPasajero.uid).collection(CommonClass().TARJETAS_PASAJERO).document(otra.id_tarjeta), "predeterminado", false)

        // Runs on both success and failure, so the dialog always closes; the event is posted only
        // when the batch was saved.
        batch.commit().addOnCompleteListener { task: Task<Void> ->

            adapterMetodosPago.notifyDataSetChanged()
            spotsDialog.dismiss()
            if (!task.isSuccessful) return@addOnCompleteListener
            var eventBusMessage:EventBusMessage = EventBusMessage();
            eventBusMessage.codigoApp = 13
            eventBusMessage.noTarjeta = tarjeta.tarjeta
            eventBusMessage.brand = tarjeta.brand
            eventBusMessage.idTarjeta = tarjeta.id_tarjeta
            eventBusMessage.tokenBeldalia = tarjeta.tokenBeldalia

            EventBus.getDefault().post(eventBusMessage);
        }
    }

    override fun onDestroy() {
        if (listenerRegistration != null) {
            // Detaching stops snapshot callbacks from replacing the adapter on a RecyclerView
            // whose activity is gone.
            listenerRegistration!!.remove()
        }
        super.onDestroy()
    }

}
