/*
 * Shows the signed-in passenger's tickets in a vertical list that stays live through a Firestore
 * snapshot listener on the single "Tickets" document in that passenger's "Indices" subcollection.
 * onCreate sets up the views, then registers the listener as its last step.
 * TicketsSnapshotListener then fills arrTickets and adapter and sets the recycler's adapter, so
 * those lateinit fields stay unset until the first snapshot arrives. onDestroy removes the
 * registration, and attachBaseContext wraps the context with ViewPump so the Calligraphy fonts
 * apply.
 */
package tickets.listado

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ornach.nobobutton.NoboButton

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import modelo.Ticket

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import tickets.crear_ticket.CrearTicket

class ListadoTikets : AppCompatActivity() {

    /**
     * Stays null until obtenerListadoIndice runs, which is why onDestroy uses a safe call.
     */
    var listenerRegistration: ListenerRegistration? = null
    /**
     * Assigned only by TicketsSnapshotListener, so reading it before the first snapshot throws
     * UninitializedPropertyAccessException.
     */
    lateinit var arrTickets : ArrayList<Ticket>
    lateinit var adapter: AdapterListadoTickets
    /**
     * Shared with TicketClickListener, which turns a tapped row view into an index into
     * arrTickets.
     */
    lateinit var recyclerTickets : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_tikets)

        val imbCrear = findViewById<NoboButton>(R.id.imgCrearTiket)
        recyclerTickets = findViewById(R.id.recyclerTickets)
        recyclerTickets.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ViewPump.init(ViewPump.builder()
            .addInterceptor(CalligraphyInterceptor(
                CalligraphyConfig.Builder()
                    .setDefaultFontPath("font/nunito-light.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()))
            .build())
        val imbBack = findViewById<ImageView>(R.id.imbBack)
        imbBack.setOnClickListener {
            finish()
        }
        imbCrear.setOnClickListener {
            val i = Intent(applicationContext, CrearTicket::class.java)
            startActivity(i)
        }
        // Runs after recyclerTickets is assigned, because every snapshot sets an adapter on that
        // view.
        obtenerListadoIndice()

    }
     private fun obtenerListadoIndice(){
        val firestore = FirebaseFirestore.getInstance()
        val pasajeros = firestore.collection(CommonClass().PASAJEROS)
        val auth = FirebaseAuth.getInstance()
        // Throws if no user is signed in.
        val usuario = auth.currentUser!!
        // Firestore delivers the document's current state and then each later change, and every
        // delivery rebuilds the whole list.
        listenerRegistration = pasajeros.document(usuario.uid).collection("Indices").document("Tickets")
            .addSnapshotListener(TicketsSnapshotListener(this))
     }

    override fun onDestroy() {
        // Stops snapshot deliveries that would otherwise rebuild the adapter of a destroyed
        // activity.
        listenerRegistration?.remove()
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
