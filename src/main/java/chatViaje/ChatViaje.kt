package chatViaje

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Date
import java.util.UUID

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import obmetor.AdapterChatViaje
import obmetor.ObtenerChat

/**
 * Chat of the rider with the driver during a trip. Extras: "id_viaje", "nombre" (the rider's
 * name, shown to the driver) and "idConductor".
 * The chat is the document Viajes/{id_viaje}/Chat/Chat, with one field per message keyed by its id.
 */
class ChatViaje : AppCompatActivity() {

    lateinit var idViaje: String
    lateinit var nombre: String
    var idConductor: String? = null
    lateinit var idUsuario: String
    lateinit var recyclerView: RecyclerView
    lateinit var editTextMessage: EditText
    private val obtenerChat = ObtenerChat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_viaje)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        // id_viaje is required. Without it this throws, since every read and write of the chat
        // uses it.
        idViaje = intent.getStringExtra("id_viaje")!!
        // nombre falls back to an empty string and is only copied into each message sent.
        nombre = intent.getStringExtra("nombre") ?: ""
        // Optional; when absent, sent messages carry no conductorID field.
        idConductor = intent.getStringExtra("idConductor")
        // Needs a signed-in user. The uid is what separates the rider's own messages from the
        // driver's.
        idUsuario = FirebaseAuth.getInstance().currentUser!!.uid

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        editTextMessage = findViewById<View>(R.id.editTextMessage) as EditText
        val buttonSend = findViewById<View>(R.id.buttonSend) as Button
        buttonSend.setOnClickListener { enviarMensaje() }
    }

    /**
     * The listener is bound to this activity, so it stops at onStop; it is attached again here each
     * time the screen comes back.
     */
    override fun onStart() {
        super.onStart()
        obtenerChat.obtenerListadoIndice(this, idViaje, object : ObtenerChat.ObtenerListaChat {
            override fun obtenerListadoIndice(mensajes: ArrayList<ChatViajeModelo>) {
                // A new adapter is built from the whole list on every snapshot, then scrolled to
                // the last item.
                recyclerView.adapter = AdapterChatViaje(this@ChatViaje, mensajes, idUsuario)
                if (mensajes.size > 0) {
                    recyclerView.scrollToPosition(mensajes.size - 1)
                }
                // The update made here fires the listener again, but no unread driver messages
                // remain, so no further update is sent.
                marcarLeidos(mensajes)
            }
        })
    }

    private fun referenciaChat() = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES)
        .document(idViaje)
        .collection("Chat")
        .document("Chat")

    /**
     * The driver's messages shown here are marked as read, in one update.
     */
    private fun marcarLeidos(mensajes: ArrayList<ChatViajeModelo>) {
        val leidos = HashMap<String, Any>()
        for (mensaje in mensajes) {
            if (mensaje.idUsuario != idUsuario && !mensaje.leido) {
                // The dotted path updates only the leido field inside that message's map and
                // leaves its other fields as they are.
                leidos[mensaje.id + ".leido"] = true
            }
        }
        if (leidos.isNotEmpty()) {
            referenciaChat().update(leidos)
        }
    }

    private fun enviarMensaje() {
        val texto = editTextMessage.text.toString()
        // Blank or whitespace-only text sends nothing, but non-blank text is sent untrimmed.
        if (texto.trim().isEmpty()) {
            return
        }
        val mensaje = HashMap<String, Any>()
        mensaje["fechaRegistro"] = Date()
        mensaje["idUsuario"] = idUsuario
        mensaje["mando"] = "Pasajero"
        mensaje["nombre"] = nombre
        mensaje["texto"] = texto
        mensaje["leido"] = false
        mensaje["pasajeroID"] = idUsuario
        // conductorID is added only when the extra was given.
        idConductor?.let { mensaje["conductorID"] = it }

        // Merging adds the new field and keeps the other messages; it also creates the document
        // for the first message. The message shows up through the listener.
        val id = UUID.randomUUID().toString().replace("-", "").toUpperCase()
        referenciaChat().set(hashMapOf<String, Any>(id to mensaje), SetOptions.merge())
        // The box is cleared at once, without waiting for the write to finish.
        editTextMessage.setText("")
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
