/*
 * Lets the user pick a trip origin or destination, then reports the choice over EventBus and
 * closes. The boolean "esOrigen" extra from the launching intent sets both the prompt text and
 * which codigoApp values are sent. Typing in the search field filters the Places autocomplete
 * adapter and shows or hides its list. A chosen place is posted with code 4 for origin or 3 for
 * destination. Tapping the define-location label instead posts 2 or 1 with no place attached.
 */
package origen_destino

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place

import modelo.EventBusMessage

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus

class BuscarOrigenDestino : AppCompatActivity(), PlacesAutoCompleteAdapter.ClickListener {
    /**
     * Read once in onCreate; a missing extra defaults to false, so the screen then behaves as
     * destination selection.
     */
    var esOrigen: Boolean = false
    lateinit var recyclerView: RecyclerView
    lateinit var mAutoCompleteAdapter: PlacesAutoCompleteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buscar_origen_destino)

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

        //Recibir parametro que seria el bool
        esOrigen = intent.getBooleanExtra("esOrigen", false)

        //Initialize Places
        Places.initialize(this@BuscarOrigenDestino, CommonClass().KEY_DIBUJAR_RUTA)
        //Vistas
        var origenDestinoTextView: TextView = findViewById<TextView>(R.id.lblOrigenDestino)
        recyclerView = findViewById(R.id.places_recycler_view)
        // filterTextWatcher is a property initialized when the activity is constructed, so it
        // already exists here even though it is declared further down.
        findViewById<EditText>(R.id.place_search).addTextChangedListener(filterTextWatcher)
        if (esOrigen) {
            origenDestinoTextView.text = "¿Dónde vamos por ti?"

        } else {
            origenDestinoTextView.text = "¿A dónde te llevamos?"
        }
        findViewById<TextView>(R.id.lblDefinirUbicacion)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Log.e("onClick", "onClick")
                        val mensaje = EventBusMessage()

                        // These codes differ from the 4 and 3 sent in click, so receivers can tell
                        // a label tap from a picked place.
                        if (esOrigen) {
                            mensaje.codigoApp = 2
                        } else {
                            mensaje.codigoApp = 1
                        }

                        EventBus.getDefault().post(mensaje)
                        finish()
                    }


                })


        //Adapter
        mAutoCompleteAdapter = PlacesAutoCompleteAdapter(this)

        recyclerView.layoutManager = LinearLayoutManager(this)
        mAutoCompleteAdapter.setClickListener(this)
        recyclerView.adapter = mAutoCompleteAdapter
        mAutoCompleteAdapter.notifyDataSetChanged()

    }

    /**
     * Invoked by the adapter through setClickListener when a row is chosen; a null place makes the
     * !! below throw.
     */
    override fun click(place: Place?) {
        Log.e("clik", "llalala")

        val mensaje = EventBusMessage()

        Log.e("achik", "${place!!.latLng}")


        if (esOrigen) {
            mensaje.codigoApp = 4
        } else {
            mensaje.codigoApp = 3

        }
        // The whole Place is sent, leaving the receiver to read its coordinates or other fields.
        mensaje.coordenadaOrigenDestino = place
        EventBus.getDefault().post(mensaje)

        finish()

    }

    private val filterTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            // Non-empty text filters and reveals the list; clearing the field hides it. For
            // example, typing "a" shows the list, and deleting it hides the list again.
            if (editable.toString() != "") {
                mAutoCompleteAdapter.getFilter().filter(editable.toString())
                if (recyclerView.getVisibility() == View.GONE) {
                   recyclerView.setVisibility(View.VISIBLE)
                }
            } else {
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE)
                }
            }
        }
    }
}
