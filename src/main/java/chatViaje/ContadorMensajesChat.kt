package chatViaje

import android.util.Log

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

import mx.valrofen.common.CommonClass

/**
 * Counts the messages of the trip chat that the other side sent and the rider has not read yet,
 * and reports the count on every change of the chat until detener() is called.
 */
class ContadorMensajesChat {

    private var listenerRegistration: ListenerRegistration? = null

    /**
     * Call detener() before starting again, because only the latest registration is kept for
     * removal.
     */
    fun obtenerContadorMensajes(idViaje: String, interfaceContador: ObtenerContadorMensajes, user: FirebaseUser) {
        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES)
            .document(idViaje)
            .collection("Chat")
            .document("Chat")
            .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    // On an error no count is reported, and this listener receives no further
                    // events.
                    if (e != null) {
                        Log.e("Error", "Listen failed!", e)
                        return
                    }
                    // Each field of the document is one message; a missing document counts 0.
                    var contador = 0
                    snapshot?.data?.forEach {
                        // Every field of the document must hold a message map; a field of any
                        // other type throws here.
                        val mensaje = it.value as Map<*, *>
                        // Only messages from someone else with leido exactly false are counted; a
                        // message without leido is not.
                        if (mensaje["idUsuario"] != user.uid && mensaje["leido"] == false) {
                            contador++
                        }
                    }
                    interfaceContador.obtenerContadorMensajes(contador)
                }
            })
    }

    fun detener() {
        // Calling it again, or before any start, does nothing.
        listenerRegistration?.remove()
        listenerRegistration = null
    }

    interface ObtenerContadorMensajes {
        fun obtenerContadorMensajes(noLeidos: Int)
    }
}
