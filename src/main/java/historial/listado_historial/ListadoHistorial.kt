/*
 * Shows the signed-in passenger's trips for a chosen year and month, grouped into sections by day.
 * onCreate sets up the list and the two spinners and loads the current month. Choosing a year
 * rebuilds the month spinner, and choosing a month calls obtenerListadoIndice, which moves the
 * single Firestore snapshot listener to the index document keyed "year-month". Each snapshot is
 * parsed into Viaje objects, which mostrarViajes sorts newest first, groups by day and hands to a
 * new sectioned adapter. A tap on a trip comes back through viajeSeleccionado and opens
 * DetalleViaje with the trip's id.
 */
package historial.listado_historial

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration

import historial.listado_historial.detalle.DetalleViaje

import io.paperdb.Paper

import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.TimeZone

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

class ListadoHistorial : AppCompatActivity(), ViajeSeleccionado {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapterRecycler: AdapterSectionRecycler
    /**
     * Collects the trips of the day section that mostrarViajes is building; it is replaced by a
     * new list each time a section closes, so earlier SectionHeaders keep their own lists.
     */
    private var childLista: MutableList<modelo.Viaje> = ArrayList()
    private lateinit var sectionHeadersViajes: MutableList<SectionHeader>
    private lateinit var arrViajes: ArrayList<modelo.Viaje>
    private var viajeAnterior: String?=null
    /**
     * Holds the one active snapshot listener; it is removed before a new one is attached and in
     * onDestroy.
     */
    private  var listenerRegistration: ListenerRegistration? = null

    private lateinit var spinnerAnioViajes : Spinner;
    private lateinit var spinnerMesViajes : Spinner;

    /**
     * Indexed by Calendar.MONTH (0 = Enero), both for the month spinner entries and for the
     * section titles.
     */
    var arrMeses = arrayOf("Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre");


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_historial)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)

        spinnerAnioViajes = findViewById(R.id.spinnerAnioViajes);
        spinnerMesViajes = findViewById(R.id.spinnerMesViajes)

        findViewById<ImageView>(R.id.imbBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })


        val fecha_inicio_en_timestamp  = Timestamp(Date())

        loadSpinner()
        val date : Date = fecha_inicio_en_timestamp.toDate()
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        calendar.setTime(date)
        calendar.get(Calendar.YEAR)
        calendar.get(Calendar.MONTH)

        // Calendar.MONTH is zero-based, hence the +1; March 2024 gives the key "2024-3", with no
        // zero padding, the same format the month spinner builds.
        obtenerListadoIndice(calendar.get(Calendar.YEAR).toString() +"-"+(calendar.get(Calendar.MONTH) +1))


    }

    private fun loadSpinner() {


        val hoy = Calendar.getInstance()
        hoy.time = Date()

        val ano_actual = hoy.get(Calendar.YEAR)
        val mes_actual = hoy.get(Calendar.MONTH)

        val arrayListAnios = ArrayList<Int>()

        // The years offered run from the stored registration year to the current one, e.g. 2022
        // and 2025 give 2022, 2023, 2024, 2025; a registration year later than today leaves the
        // list empty.
        var fechaRegistro = Paper.book().read<Date>("fecha_registro")
        val calRegistro = Calendar.getInstance()
        calRegistro.time = fechaRegistro
        var anioRegistro = calRegistro.get(Calendar.YEAR)

        if(anioRegistro <= ano_actual)
            for (i in anioRegistro..ano_actual) {
                arrayListAnios.add(i)
            }



        val adapterAnioMes = AdapterAnioMes(applicationContext, arrayListAnios)
        spinnerAnioViajes.setAdapter(adapterAnioMes);
        // Starts the year spinner on its last entry, the current year.
        spinnerAnioViajes.setSelection(arrayListAnios.size-1);
        spinnerAnioViajes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                cargarMes(arrayListAnios.get(position), mes_actual, ano_actual)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

    }

    /**
     * For the current year only months up to today are listed: with mesActual 2 (March) the list
     * is Enero, Febrero, Marzo. Other years get all twelve. Every list starts at Enero, so a
     * spinner position equals the zero-based month.
     */
    fun cargarMes(anioSeleccionado: Int, mesActual: Int, anioActual: Int){
        val arrMeses = ArrayList<String>()
        if(anioSeleccionado == anioActual){
            for(position in 0..this.arrMeses.size-1)
                if(mesActual >= position)
                    arrMeses.add(this.arrMeses[position])
        }else{
            arrMeses.addAll(this.arrMeses);
        }
        val adapterMes = AdapterMes(applicationContext, arrMeses)

        spinnerMesViajes.setAdapter(adapterMes);

        // Other years keep the spinner's default first entry, Enero.
        if(anioSeleccionado == anioActual)
            spinnerMesViajes.setSelection(arrMeses.size-1);


        spinnerMesViajes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                Log.e("arrayListAnios", this@ListadoHistorial.arrMeses[position] +" "+position);
                // position + 1 gives the one-based month, e.g. position 2 of 2024 becomes
                // "2024-3".
                obtenerListadoIndice(anioSeleccionado.toString() + "-" + (position +1))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
    override fun onDestroy() {
        // Stops Firestore from calling back into this activity after it is destroyed.
        listenerRegistration?.remove()
        super.onDestroy()
    }
    /**
     * Listens to the Viajes_Indices/{anioMes} document under the user's passenger document; each
     * field of that document is one trip's map. It needs a signed-in user and a non-null anioMes.
     */
    private fun obtenerListadoIndice(anioMes: String?) {
        Log.e("fechafechafechafecha", anioMes.toString())
        childLista = ArrayList()
        // Clearing the adapter first leaves the list empty for a month without trips, because
        // mostrarViajes is skipped when no trips are parsed.
        recyclerView.adapter = null
        viajeAnterior = null

        arrViajes = ArrayList()
        sectionHeadersViajes = ArrayList()
        val db = FirebaseFirestore.getInstance()
        val pasajeros = db.collection(CommonClass().PASAJEROS)

        val user = FirebaseAuth.getInstance().currentUser!!
        // Solo un listener activo a la vez
        listenerRegistration?.remove()
        listenerRegistration = pasajeros.document(user.getUid()).collection("Viajes_Indices").document(anioMes!!).addSnapshotListener(object : EventListener<DocumentSnapshot?> {
            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.e("Error", "Listen failed!", e)
                    return
                }
                if (snapshot != null) {
                    // Every snapshot rebuilds the lists from scratch, so repeated updates to the
                    // same document don't duplicate trips.
                    arrViajes = ArrayList()
                    sectionHeadersViajes = ArrayList()
                    childLista = ArrayList()
                    val hashMap = snapshot.data
                    if (hashMap != null) {
                        for (entrada in hashMap.entries) {
                            // fecha_registro, status and ratingCliente are read with non-null
                            // casts and must be present; the other fields are optional and guarded
                            // by null checks.
                            val viaje = modelo.Viaje()
                            val viaje_hash_map = entrada.value as HashMap<*, *>?
                            val tsFecha = viaje_hash_map!!["fecha_registro"] as Timestamp?
                            val date: Date = tsFecha!!.toDate()
                            viaje.fecha_registro=(date)
                            viaje.ubicacionPasajero = viaje_hash_map["ubicacionPasajero"] as String?
                            viaje.status = viaje_hash_map["status"] as String
                            viaje.destinoCalle = viaje_hash_map["destinoCalle"] as String?
                            viaje.ubicacionCalle = viaje_hash_map["ubicacionCalle"] as String?
                            viaje.id_viaje = viaje_hash_map["id_viaje"] as String?
                            viaje.ratingCliente = (viaje_hash_map["ratingCliente"] as Long?)!!.toInt()

                            // Read as Number so that both integer and decimal Firestore values
                            // convert to Double.
                            if(viaje_hash_map["tarifa_km"] != null)
                                viaje.tarifa_km = (viaje_hash_map["tarifa_km"] as Number).toDouble()
                            if(viaje_hash_map["tarifa_minuto"] != null)
                                viaje.tarifa_minuto = (viaje_hash_map["tarifa_minuto"] as Number).toDouble()

                            val geo = viaje_hash_map["coordenadasOrigenPasajero"] as GeoPoint?
                            if (geo != null) viaje.coordenadasOrigenPasajero = geo

                            if (viaje_hash_map["coordenadasDestinoPasajero"] != null) {
                                viaje.coordenadasDestinoPasajero = viaje_hash_map["coordenadasDestinoPasajero"] as GeoPoint

                            }

                            if (viaje_hash_map["total"] != null) {
                                // Goes through the string form, so any numeric type or numeric
                                // string is accepted.
                                viaje.total = viaje_hash_map["total"].toString().toDouble()
                            }

                            arrViajes.add(viaje)

                        }
                        // Empty maps skip drawing, since mostrarViajes would show an empty day
                        // section.
                        if (arrViajes.isNotEmpty()) {
                            mostrarViajes()
                        }else{
                            Log.e("isemt","2")
                        }
                    }
                }
            }
        })

    }

    /**
     * posicionSeccion picks the day section and posicionViaje the trip within it, matching the order built in
     * mostrarViajes.
     */
    override fun viajeSeleccionado(posicionSeccion: Int, posicionViaje: Int, status: String?) {
        Log.e("el_viaje",sectionHeadersViajes[posicionSeccion].childList[posicionViaje].id_viaje)
        // Both indices refer to sectionHeadersViajes as last built by mostrarViajes.
        val id_viaje  =sectionHeadersViajes[posicionSeccion].childList[posicionViaje].id_viaje

        startActivity(Intent(applicationContext, DetalleViaje::class.java).
        putExtra("idViaje",id_viaje))

    }

    private fun mostrarViajes() {
        // Sorting newest first makes each day's trips adjacent, so one pass can group them.
        Collections.sort(arrViajes, object : Comparator<modelo.Viaje?> {

            override fun compare(r1: modelo.Viaje?, r2: modelo.Viaje?): Int {
                // Comparing r2 to r1 gives descending dates.
                return r2!!.fecha_registro!!.compareTo(r1!!.fecha_registro)
            }
        })

        val calendar = Calendar.getInstance(TimeZone.getDefault())

            // Agrupa los viajes por día en secciones
            var fechaSeccion: String? = null
            var fechaViaje = ""
            for( i in 0..arrViajes.size-1){
                val date : Date = arrViajes[i].fecha_registro!!
                calendar.time = date
                // The label is "Month D YYYY", e.g. "Marzo 5 2024", in the default time zone;
                // trips with the same label share a section.
                fechaViaje = ""+arrMeses[calendar.get(Calendar.MONTH)] + " "
                fechaViaje += "" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.YEAR)


                if (i ==0)
                    fechaSeccion = fechaViaje

                // A change of label closes the finished section and starts a new child list; the
                // next check then adds the current trip to it. Labels A, A, B give sections [A
                // with 2 trips], with B still open after the loop.
                if (!fechaSeccion.equals(fechaViaje)) {
                    sectionHeadersViajes.add(SectionHeader(childLista, fechaSeccion!!))
                    childLista = ArrayList()
                    fechaSeccion = fechaViaje
                }
                if (fechaSeccion.equals(fechaViaje)) {
                    childLista.add(arrViajes[i])
                }
            }


        // Adds the last open section; fechaViaje holds the last trip's label, which equals
        // fechaSeccion here. The caller only calls this with a non-empty arrViajes.
        sectionHeadersViajes.add(SectionHeader(childLista, fechaViaje))


        // The activity itself is passed as the ViajeSeleccionado callback for taps.
        adapterRecycler = AdapterSectionRecycler(this@ListadoHistorial, sectionHeadersViajes, this)
        recyclerView.adapter = adapterRecycler
    }


}
