/*
 * Shows the rider's scheduled trips in a vertical list and lets the rider open one and cancel it.
 * onCreate asks IndiceViajesProgramados for the trips. Its callback builds the adapter and a click
 * listener that maps the tapped row back to its ViajeProgramado. mostrarViajeProgramado opens a
 * detail dialog with a static map, the addresses, the date and the approximate cost, and its
 * cancel icon opens a second dialog built by cancelarViajeProgramado. A confirmed swipe there
 * calls guardarMotivoCancelacion, which updates the trip's Firestore document and closes both
 * dialogs only once the update succeeds.
 */
package fenrador.lista_viajes

import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.shitij.goyal.slidebutton.SwipeButton
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import dalbevia.FuncionesRider

import modelo.ViajeProgramado

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import singleton.RiderSingleton

import utilerias.TipoLetra

class ListaViajesProgramados : AppCompatActivity() {

    /**
     * Assigned only inside the list callback, so it stays uninitialized until trips are delivered,
     * and reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapterViajes: AdapterListadoViajeProgramado
    private lateinit var recyclerViajesProgramados : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_viajes_programados)

        // Locks the activity to portrait, following the user's portrait preference, and keeps the
        // screen awake while it is in front.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TipoLetra().setTipoLetra()

        findViewById<View>(R.id.imbBack).setOnClickListener {
            finish()
        }

        recyclerViajesProgramados = findViewById(R.id.recyclerVaiajeProgramado)
        recyclerViajesProgramados.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL,false);

        // The recycler gets an adapter only when this callback is invoked, and until then the list
        // shows nothing.
        IndiceViajesProgramados()
            .obtenerListadoIndice(this,"2021", object: IndiceViajesProgramados.ObtenerViajesProgramados{
                override fun viajesProgramados(arrViajes: ArrayList<ViajeProgramado>) {
                    adapterViajes = AdapterListadoViajeProgramado(arrViajes,applicationContext)
                    recyclerViajesProgramados.adapter = adapterViajes
                    adapterViajes.setOnClickListener(View.OnClickListener {
                        // getChildAdapterPosition gives the tapped row's adapter position, which
                        // indexes arrViajes because the adapter was built from that same list.
                        val viaje:ViajeProgramado = arrViajes.get(recyclerViajesProgramados.getChildAdapterPosition(it))
                        Log.e("descrip", viaje.fechaProgramadaFormato)
                        mostrarViajeProgramado(viaje)
                    })
                }
            })

        Log.e("wawawa", RiderSingleton.obtenerInstancia()?.obtenerEstado().toString())
        Log.e("wawawa", RiderSingleton.obtenerInstancia()?.obtenerRiderActual()?.nombre.toString())
    }

    /**
     * Each call builds a new dialog and caches nothing, so tapping the same trip twice creates two
     * separate dialogs.
     */
    fun mostrarViajeProgramado(viaje:ViajeProgramado){

        val dialogInfoViaje = Dialog(this, R.style.DialogTheme)
        dialogInfoViaje.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogInfoViaje.setContentView(R.layout.dialog_fenrador)

        val btnSeleccionar = dialogInfoViaje.findViewById<Button>(R.id.btnSeleccionar)
        val lblFechaProgramada = dialogInfoViaje.findViewById<TextView>(R.id.lblFechaProgramada)
        val lblOrigen = dialogInfoViaje.findViewById<TextView>(R.id.lblOrigen)
        val lblDestino = dialogInfoViaje.findViewById<TextView>(R.id.lblDestino)
        val imgMapa = dialogInfoViaje.findViewById<ImageView>(R.id.imgMapa)
        val btnCancelar = dialogInfoViaje.findViewById<ImageView>(R.id.imgCancelar)
        val lblCostoAprox = dialogInfoViaje.findViewById<TextView>(R.id.lblCostoAprox)
        val imgGenero = dialogInfoViaje.findViewById<ImageView>(R.id.imgGenero)

        dialogInfoViaje.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogInfoViaje.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)

        // Hands this dialog to the cancel flow so that a successful cancellation can close it as
        // well.
        btnCancelar.setOnClickListener {
            cancelarViajeProgramado(viaje,dialogInfoViaje)
        }

        val lat_origen = viaje.coordenadasOrigenPasajero.latitude
        val lng_origen = viaje.coordenadasOrigenPasajero.longitude

        val lat_destino = viaje.coordenadasDestinoPasajero.latitude
        val lng_destino = viaje.coordenadasDestinoPasajero.longitude

        val width = 800
        val height = 400
        // The map centre is the arithmetic midpoint. For example, origin latitude 19.40 and
        // destination latitude 19.50 give 19.45. Zoom stays at 14 whatever the distance between
        // the points.
        val central_lat = lat_origen.plus(lat_destino)/ 2
        val central_lng = lng_origen.plus(lng_destino)/ 2

        // Requests a static map image with one marker at the origin and one at the destination,
        // each with its own icon. %7C is the URL-encoded pipe that separates a marker's style from
        // its coordinates.
        Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?size="+width+"x"+height+"&zoom=14&center=$central_lat,$central_lng&markers=icon:https://pins.example/pin_2.png%7C$lat_origen,$lng_origen&markers=icon:https://pins.example/pin_1.png%7C$lat_destino,$lng_destino&key=${CommonClass().KEY_DIBUJAR_RUTA}").into(imgMapa)

        lblFechaProgramada.text= viaje.fechaProgramadaFormato
        lblOrigen.text = viaje.ubicacionCalle
        lblDestino.text = viaje.destinoCalle
        // The first $ is a literal dollar sign and ${...} inserts the cost, so a cost of 150 shows
        // as $150.
        lblCostoAprox.text = "$${viaje.costoAproximado}"

        var genero_conductor = viaje.generoConductor

        // When the driver's gender is null no icon is loaded, and the ImageView keeps whatever its
        // layout defines.
        if(genero_conductor != null){
            Picasso.get().load(FuncionesRider().generoSeleccionado(genero_conductor)).into(imgGenero)
        }

        // Selecting only closes the dialog and changes no data.
        btnSeleccionar.setOnClickListener {
            dialogInfoViaje.dismiss()
        }

        // The transparent window background lets the layout's own shape show instead of the
        // theme's window frame.
        dialogInfoViaje.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialogInfoViaje.show()

    }

    /**
     * Opens over the detail dialog and keeps a reference to it, so that both can be closed
     * together after the cancellation is saved.
     */
    private fun cancelarViajeProgramado(viaje: ViajeProgramado, dialogInfoViaje: Dialog) {
        val dialogCancelar = Dialog(this, R.style.DialogTheme)
        dialogCancelar.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogCancelar.setContentView(R.layout.dialog_cancelar_v_programado)
        dialogCancelar.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialogCancelar.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)

        //views
        val lblDia = dialogCancelar.findViewById<TextView>(R.id.lblDia)
        val lblSalir = dialogCancelar.findViewById<TextView>(R.id.lblSalir)
        val btnCancelar = dialogCancelar.findViewById<SwipeButton>(R.id.btnCancelar)

        lblDia.text = viaje.fechaProgramadaFormato+"?"


        // Only a completed swipe triggers the cancellation. A plain press or an aborted swipe does
        // nothing.
        btnCancelar.addOnSwipeCallback(object : SwipeButton.Swipe{
            override fun onSwipeConfirm() {
                guardarMotivoCancelacion(viaje,dialogCancelar,dialogInfoViaje)
            }

            override fun onButtonPress() {

            }

            override fun onSwipeCancel() {

            }
        })

        // Leaving closes only this dialog, and the trip detail dialog stays open.
        lblSalir.setOnClickListener {
            dialogCancelar.dismiss()
        }


        dialogCancelar.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialogCancelar.show()

    }

    /**
     * Wraps the base context with ViewPump so that view inflation passes through its interceptors.
     * When newBase is null, super.attachBaseContext is not called.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(it))
        }
    }

    /**
     * Merges three fields into the existing trip document. Firestore's update fails if that
     * document does not exist. horaCancelacion is filled in from the server clock at write time,
     * not the device clock.
     */
    private fun guardarMotivoCancelacion(viaje: ViajeProgramado, dialogCancelar: Dialog, dialogInfoViaje: Dialog) {

        val datosFirebase = HashMap<String,Any?>()
        datosFirebase["status"] = "Cancelado"
        datosFirebase["horaCancelacion"] = FieldValue.serverTimestamp()
        datosFirebase["cancelo"] = "Pasajero"

        val firestore = FirebaseFirestore.getInstance()
        // The document id is viaje.id_viaje, inside the collection named by CommonClass().VIAJES.
        val docViaje:DocumentReference = firestore.collection(CommonClass().VIAJES).document(viaje.id_viaje)

        // Only a success listener is attached. If the write fails, both dialogs stay open and the
        // rider can swipe again.
        docViaje.update(datosFirebase).addOnSuccessListener {
            Log.e("cancelo"," Actualizado ${viaje.id_viaje}")
            dialogCancelar.dismiss()
            dialogInfoViaje.dismiss()
        }

    }

}
