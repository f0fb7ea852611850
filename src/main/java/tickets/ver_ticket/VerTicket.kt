/*
 * Shows one support ticket and its chat. The ticket either arrives as a serialized extra with the
 * user's email, or is fetched from Firestore by the "tiketId" extra once the signed-in rider's
 * email has been looked up. When tiket is set, mostrarInformacion fills the header and calls
 * obtenerListadoIndice, which attaches a snapshot listener to the ticket document. Each event
 * rebuilds the message list from the ticket's mensajes map, sorts it by date and installs a new
 * adapter. sendMessage writes a new entry into that map, the listener then redraws the list, and
 * onDestroy detaches the listener.
 */
package tickets.ver_ticket

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import consulta.ConsultaFireBase

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.UUID

import modelo.Rider
import modelo.Ticket

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import utilerias.MyCallback

class VerTicket : AppCompatActivity() {

    /**
     * Rebuilt from scratch on every snapshot event, so it never keeps messages from an earlier
     * snapshot.
     */
    lateinit var arrayMensajes: ArrayList<MensajeTicket>
    lateinit var adapter : AdapterMensajes
    /**
     * Set either from the intent extra or after the Firestore fetch succeeds; in the fetch path it
     * stays unset until then, which is why sendMessage checks isInitialized.
     */
    lateinit var tiket: Ticket
    /**
     * Email of the current user, passed to AdapterMensajes and stored on each sent message; in the
     * extra path it is assigned just after mostrarInformacion, which works because the listener
     * reads it only later, inside a snapshot callback.
     */
    lateinit var correo: String
    lateinit var editTextMessage: EditText
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ver_ticket)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        ViewPump.init(ViewPump.builder()
            .addInterceptor(
                CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                        .setDefaultFontPath("font/nunito-light.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
            .build())

        val lblStatus : TextView = findViewById(R.id.lblStatus)
        val imgStatus : ImageView = findViewById(R.id.imgStatus)
        val lblAsunto : TextView = findViewById(R.id.lblAsunto)
        editTextMessage = findViewById(R.id.editTextMessage)
        val lblTicket : TextView = findViewById(R.id.lblTicket)
        val buttonSend : Button = findViewById(R.id.buttonSend)
        recyclerView = findViewById(R.id.recyclerView)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // With "tiketId" present, the ticket is loaded remotely and only when a user is signed in;
        // with no signed-in user no ticket is shown.
        if (intent.getStringExtra("tiketId") != null) {
            if (FirebaseAuth.getInstance().currentUser != null) {
                ConsultaFireBase().obtenerRider(object : MyCallback {
                    override fun onCallback(rider: Rider?): Rider? {
                        if (rider != null) {
                            correo = rider.correo
                            // correo is assigned before the fetch starts, so it is ready when the
                            // message listener builds its adapter.
                            obtenerTicket(
                                imgStatus,
                                lblStatus,
                                lblAsunto,
                                lblTicket,
                                intent.getStringExtra("tiketId")
                            )
                        }
                        return null
                    }
                }, FirebaseAuth.getInstance().currentUser!!.uid)
            }
        } else {
            // Without "tiketId", the caller must supply both a Ticket under "ticket" and an email
            // under "correo"; if either is missing, these lines throw.
            tiket = intent.getSerializableExtra("ticket") as Ticket
            mostrarInformacion(imgStatus, lblStatus, lblAsunto, lblTicket)
            correo = intent.getStringExtra("correo")!!
        }

        buttonSend.setOnClickListener {
            sendMessage()
        }

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }
    }

    private fun obtenerTicket(imgStatus: ImageView, lblStatus : TextView, lblAsunto : TextView,
                              lblTicket : TextView, idTick: String?) {
        Log.e("aaaaaa", idTick)
        if (idTick != null) {
            FirebaseFirestore.getInstance()
                .collection(CommonClass().TICKETS).document(idTick)
                .get().addOnSuccessListener { documentSnapshot ->
                    val tikcetTemporal =
                        documentSnapshot.toObject(Ticket::class.java)

                    // A missing document or a failed conversion leaves tiket unset, so the header
                    // stays unfilled and sendMessage keeps ignoring input.
                    if (tikcetTemporal != null) {
                        tiket = tikcetTemporal

                        // The requested id is copied onto the ticket so that the header and the
                        // message listener both use this document.
                        tiket.documentId = idTick
                        mostrarInformacion(imgStatus, lblStatus, lblAsunto, lblTicket)
                    }
                }.addOnCompleteListener {

                }
        }
    }

    fun mostrarInformacion(imgStatus: ImageView, lblStatus : TextView, lblAsunto : TextView,
                           lblTicket : TextView) {
        // Status 0 is shown as open; any other value is shown as closed and hides the send row, so
        // replies can only be typed on open tickets.
        when (tiket.status) {
            0 -> {
                imgStatus.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.icn_abierto))
                lblStatus.text = "Abierto"
            }
            else -> {
                imgStatus.setImageDrawable(applicationContext.resources.getDrawable(R.drawable.icn_cerrado))
                lblStatus.text = "Cerrado"
                findViewById<View>(R.id.linearEnviarMensaje).visibility = View.GONE
            }
        }

        lblAsunto.text = tiket.asunto

        // Only the part before the first dash is shown, e.g. "AB12-XYZ" gives dash index 4 and
        // "#AB12"; an id with no dash, or one starting with a dash, is shown whole.
        val guion = tiket.documentId.indexOf("-", 0)
        Log.e("x", "" + guion)
        if (guion != -1 && guion != 0)
            lblTicket.text = "#" + tiket.documentId.substring(0, guion)
        else
            lblTicket.text ="#" + tiket.documentId

        // Started only after tiket is set, because the listener needs documentId.
        obtenerListadoIndice()
    }

    var listenerRegistration: ListenerRegistration? = null

    private fun obtenerListadoIndice() {
        arrayMensajes = arrayListOf()

        val coleccionTickets = FirebaseFirestore.getInstance()
            .collection(CommonClass().TICKETS)

        // The registration is kept so onDestroy can detach it.
        listenerRegistration = coleccionTickets.document(tiket.documentId)
            .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->

                if (e != null) {
                    Log.e("Error", "Listen failed!", e)
                    return@EventListener
                }

                Log.e("Consulta", "Listado_Tickets chat am CLIENTE")

                if (snapshot != null) {
                    val t = snapshot.toObject(Ticket::class.java)
                    if (t != null) {
                        arrayMensajes = arrayListOf()
                        Log.e("mensajes", t.mensajes.size.toString())

                        // Map keys are ignored; the display order comes only from the sort below.
                        for ((key, value) in t.mensajes) {
                            Log.e("mensajes", value.texto.toString())
                            arrayMensajes.add(value)
                        }

                        // Ascending by fecha_registro, so the newest message ends up last; a pair
                        // where either date is null compares as equal and keeps its relative
                        // order, since Collections.sort is stable.
                        Collections.sort(arrayMensajes, Comparator { t1, t2 ->
                            if (t2?.fecha_registro != null && t1?.fecha_registro != null) {
                                t1.fecha_registro!!.compareTo(t2.fecha_registro)
                            } else 0
                        })

                        // A fresh adapter is created on every event instead of updating the
                        // existing one.
                        adapter = AdapterMensajes(applicationContext, arrayMensajes, correo)
                        recyclerView.adapter = adapter

                        scrollToBottom()
                    }
                }
            })
    }

    private fun scrollToBottom() {
        adapter.notifyDataSetChanged()
        // With zero or one item nothing is scrolled; otherwise it scrolls to the last index, e.g.
        // 5 messages scroll to position 4.
        if (adapter.itemCount > 1) {
            recyclerView.layoutManager?.smoothScrollToPosition(
                recyclerView,
                null,
                adapter.itemCount - 1
            )
        }
    }

    override fun onDestroy() {
        // Detaching stops snapshot callbacks from touching the views after the activity is
        // destroyed.
        listenerRegistration?.remove()
        super.onDestroy()
    }

    private fun sendMessage() {
        //Validaciones sencillas; nothing is sent until the ticket (and with it correo) has loaded
        if (editTextMessage.text.toString().trim { it <= ' ' }.equals("", ignoreCase = true) || !::tiket.isInitialized) {
            return
        } else {
            // texto and fecha_registro are the fields the listener later reads back and sorts by.
            val hashmapMensaje = HashMap<String, Any>()
            hashmapMensaje["id"] =
                UUID.randomUUID().toString().replace("-", "").toUpperCase()
            hashmapMensaje["texto"] = editTextMessage.text.toString()
            hashmapMensaje["fecha_registro"] = Date()

            if (correo != null) {
                hashmapMensaje["email"] = correo
            }

            val coleccionTickets = FirebaseFirestore.getInstance()
                .collection(CommonClass().TICKETS)

            // The dotted field path adds one entry under mensajes without replacing the others;
            // its key is a second random UUID, separate from the id field. No result listener is
            // attached, so the list changes only when the snapshot listener sees the write.
            coleccionTickets.document(tiket.documentId)
                .update("mensajes." + UUID.randomUUID().toString()
                    .replace("-", "")
                    .toUpperCase(), hashmapMensaje)
            // The input is cleared at once, without waiting for the update to finish.
            editTextMessage.setText("")
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context lets the ViewPump calligraphy interceptor set up in onCreate
        // apply the default font to inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!));
    }
}
