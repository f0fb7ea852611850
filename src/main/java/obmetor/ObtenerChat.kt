/*
 * Listens to the single document VIAJES/{idViaje}/Chat/Chat, where each top-level field is one
 * message stored as a map. Every snapshot rebuilds the whole list, sorts it by fechaRegistro and
 * hands it to ObtenerListaChat, so arrayMensajes holds the latest full list. The listener is bound
 * to the ChatViaje activity, so Firestore detaches it when that activity stops;
 * listenerRegistration lets the caller remove it sooner.
 */
package obmetor

import android.annotation.SuppressLint
import android.util.Log

import chatViaje.ChatViaje
import chatViaje.ChatViajeModelo

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

import mx.valrofen.common.CommonClass

class ObtenerChat {

    /**
     * Reading this before obtenerListadoIndice has run throws, because the property is lateinit.
     */
    lateinit var arrayMensajes: ArrayList<ChatViajeModelo>
    var listenerRegistration: ListenerRegistration? = null

    //SE DEFINEN LOS PARAMETROS, ACTIVITY, IDVIAJE E INTERFACES
    @SuppressLint("LogNotTimber")
    fun obtenerListadoIndice(activity: ChatViaje, idViaje: String, interfaceChat: ObtenerListaChat) {

        arrayMensajes = ArrayList()

        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES)
            .document(idViaje)
            .collection("Chat")
            .document("Chat")
            .addSnapshotListener(activity, object : EventListener<DocumentSnapshot?> {
                override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                    // On a listen error interfaceChat is not called, so the caller keeps its last
                    // list.
                    if (e != null) {
                        Log.e("Error", "Listen failed!", e)
                        return
                    }
                    // A missing document or one with no fields also leaves interfaceChat uncalled,
                    // rather than delivering an empty list.
                    if (snapshot != null && snapshot.data != null) {

                        // A new list per snapshot means lists already passed to the caller are
                        // never changed afterwards.
                        arrayMensajes = ArrayList()

                        snapshot.data!!.forEach {

                            // Every required entry (fechaRegistro, idUsuario, mando, nombre,
                            // texto, leido) must exist with these exact types, or a cast throws
                            // inside the listener.
                            var objMapItem = it.value as HashMap<String, Any>

                            var chatViajeModelo = ChatViajeModelo()
                            chatViajeModelo.fechaRegistro = (objMapItem["fechaRegistro"] as Timestamp).toDate()
                            chatViajeModelo.idUsuario = objMapItem["idUsuario"] as String
                            // The message's field name in the document becomes its id.
                            chatViajeModelo.id = it.key
                            chatViajeModelo.mando = objMapItem["mando"] as String
                            chatViajeModelo.nombre = objMapItem["nombre"] as String
                            chatViajeModelo.texto = objMapItem["texto"] as String
                            chatViajeModelo.leido = objMapItem["leido"] as Boolean

                            //CAMPOS OPCIONALES
                            if (objMapItem["pasajeroID"] != null){
                                chatViajeModelo.pasajeroID = objMapItem["pasajeroID"] as String
                            }

                            if (objMapItem["conductorID"] != null){
                                chatViajeModelo.conductorID = objMapItem["conductorID"] as String
                            }

                            arrayMensajes.add(chatViajeModelo)
                        }

                        // Field order in the document map is not chronological, so the list is
                        // sorted; messages with equal timestamps keep their map order because
                        // sortBy is stable.
                        arrayMensajes.sortBy { it.fechaRegistro }

                        Log.e("Consulta", "Tickets Chat Conductor " + snapshot.data)
                        interfaceChat.obtenerListadoIndice(arrayMensajes)
                    }
                }
            })
    }

    interface ObtenerListaChat {
        fun obtenerListadoIndice(mensajes: ArrayList<ChatViajeModelo>)
    }
}
