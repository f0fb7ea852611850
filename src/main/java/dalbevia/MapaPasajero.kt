/*
 * Runs the rider's trip flow on a Google map: the rider picks an origin and destination, sees an
 * estimated fare, requests or schedules a ride, and then follows the accepted trip until it ends
 * or is cancelled. Input comes from three sources: click listeners built by navigateTo from
 * numeric codes, EventBus messages handled in onEvent by codigoApp, and a Firestore snapshot
 * listener on the trip document started by revisarViaje. These paths share mutable fields such as
 * origenPasajero, destinoPasajero, statusViaje, tarifa and the markers, and
 * limpiarVariablesYPantalla returns them to the pre-trip state. The gmap field is assigned only in
 * onMapReady, so any path that draws markers, routes or camera moves must run after the map is
 * ready.
 */
package dalbevia

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import beldalia.realizar_pago.RealizarPago

import valrolin.CalificarConductor

import telrodor.CancelacionViaje

import chatViaje.ChatViaje
import chatViaje.ContadorMensajesChat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

import configuracion.Configuracion

import consulta.ConsultaFireBase

import obtelix.InformacionConductor

import io.paperdb.Paper

import java.text.DecimalFormat
import java.text.NumberFormat

import modelo.Driver
import modelo.EventBusMessage
import modelo.Rider
import modelo.Viaje

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import origen_destino.BuscarOrigenDestino

import panico.Panico

import pantallas.SinCunductores

import dorvelio.TarifaViaje

import garveria.tarjeta_predeterminada.EstablecerTarjetaPredeterminada

import utilerias.CarMoveAnim
import utilerias.MyCallback
import utilerias.MyCallbackConductor
import utilerias.PermisoUbicacion

import fenrador.solicitud.SolicitudViajeProgramado

/**
 * Fragmento con el mapa principal del pasajero.
 *
 * En este modulo se le pide al pasajero el origen y destino de su viaje, luego se confirma y se pide el viaje.
 * Cuando un conductor acepta el viaje se muestra la informacion del conductor y se sigue su ubicacion en el mapa.
 */
class MapaPasajero : Fragment(), OnMapReadyCallback {
    private var permisoUbicacion: PermisoUbicacion? = null  //Es el modulo de permiso de ubicacion
    private lateinit var gmap: GoogleMap                    // es el mapa de google maps, donde se pone la camara.

    private var rastrear: Rastrear?=null                    //Se utiliza para rastrear la ubicacion del conductor
    private var dibujarCamino: DibujaCamino?=null           // se utiliza para graficar el camino de punto a punto.
    private var obtenerNumeroMensajes: ContadorMensajesChat? =null  //Se utiliza para obtener el numero de mensajes que se tiene durante el viaje.
    private lateinit var imgCentrarUbicacion: ImageView     //centra la camara en la ubicacion del usuario o del viaje en curso
    private lateinit var lblMetodoPago: TextView            //TextView del metodo de pago utilizado.
    private lateinit var lblCountNoLeidasNotif:TextView    //Nuemero de mensajes obtenidos pero no leidos todavia
    private lateinit var btnChat: ImageView                  //el boton de chat
    private lateinit var imgPanic: ImageView                //imagen del panico, que se ve durante el viaje.
    private var driver: Driver?=null                        // objeto conrespecto a informacion del conductor
    private var listenerRegistration: ListenerRegistration?=null        //listener del documento del viaje
    private var tokenBeldalia: String? =null                             //Es el token de beldalia que se utiliza para realizar el pago.
    private var viaje: Viaje?=null                                      //el objeto del viaje
    private var statusViaje: String?=null                               //El estado del viaje (Aceptado, En Curso, Cancelado, Fin Viaje...)
    private lateinit var lblSaldo: TextView                             //lble donde se muestra el saldo
    private var saldoAFavor:Double= 0.0                                 //Saldo a favor
    private lateinit var linearOrigenDestino: LinearLayout              //Layout de destino y origen
    private var ubicacionViajeEnCurso: LatLng?=null                     //La ubiciacion de viaje cuando esta en curso
    private var rider: Rider?=null                                      //el pasajero
    private var idViaje: String?=null                                   //el id del viaje
    private var idConductor: String?=null                               //el id del conductor
    private var tarifa: TarifaViaje? =null                              //tarifa estimada del viaje
    private var origenPasajero: LatLng? = null                          //origen del pasajero
    private var nuevaUbicacionPasajero: LatLng?= null                   //la ultima ubicacion recibida del pasajero
    private var destinoPasajero: LatLng? = null                         //destino del pasajero
    private lateinit var lblOrigen: TextView                            //TExtview de origen
    private lateinit var lblDestino: TextView                           //TExtview de destino
    private lateinit var imgPin: ImageView                              //pin que tiene la camara al momento de estas poniendo el destino
    private lateinit var btnMarker: Button                              //el boton de confirmacion
    private lateinit var btnPedirZounyOk: Button                        //boton de pedir viaje (al momento de mostrar todos los registros)
    private lateinit var relativeinfoViaje: RelativeLayout              //similar al anterior, dondemuestra la tarifa estimad.
    private lateinit var lblTotal: TextView                             //tarifa estimada
    private lateinit var relativeDatosConductor:RelativeLayout          //similar al anterior pero esta cuando el viaje ya fue aceptado.

    private lateinit var lblGeneroConductorImagen: TextView             // Imagen del genero del conductor seleccionado
    private lateinit var lblGeneroConductor: TextView                   // TextView que abre la configuracion del genero del conductor
    private lateinit var lblTiempoConductor: TextView                   // TextView donde se muestra el tiempo del camino dibujado.
    private lateinit var lblAuto: TextView                              //TextView que contiene las especificaciones dell auto.
    private var markerOrigen: Marker?= null                             //marker en el mapa de donde esta el origen en el mapa
    private var markerDestino: Marker?= null                            //marker en el mapa de donde esta el destino en el mapa
    private var markerConductor: Marker?= null                          //marker en el mapa de donde esta el conductor
    /**
     * Marker for the rider's own position. Event 10 draws it with pin_2 while there is no trip
     * status or the status is Aceptado, and once the trip is En Curso it is replaced by a car icon
     * at the rider's last location.
     */
    private var markerRider: Marker?= null
    private var ultimaPosicionConductor: LatLng? = null                 //Ultima posicion del conductor, sobre la que se anima el auto en el mapa
    private var posicionAnteriorConductor: LatLng? = null               //Posicion anterior del conductor, desde donde se anima el auto en el mapa
    /**
     * True means a confirmed camera target becomes the origin and false means it becomes the
     * destination. Events 1 to 4 set it before the confirm button is used.
     */
    private var esOrigen=false                                          //Verifica si se posiciona en el origen o no
    /**
     * Makes the payment and tracker start run once per accepted trip. It is set back to 0 only by
     * limpiarVariablesYPantalla.
     */
    private var contadorAceptar:Int=0                                   //contador para que entre una vez que el coductor acepte el viaje
    /**
     * Is set back to 0 whenever a snapshot reports Aceptado or En Curso, so a later cancellation
     * of that trip is handled again.
     */
    private var contadorCancelado:Int=0                                 //contador para que entre una vez que el viaje se cancele
    /**
     * Written only by event 20. On acceptance it is compared with saldoAFavor to decide how much
     * goes on the card.
     */
    private var monto:Double=0.0                                        //ES el monto del viaje.
    /**
     * Assigned when the fare panel opens ("Aceptar" branch). The request and scheduling paths read
     * it, so the lateinit property throws UninitializedPropertyAccessException if either runs
     * before that assignment.
     */
    private lateinit var ubicacionCalle:String                          //Calle del origen.
    /**
     * Assigned when a destination is confirmed from the camera or arrives through event 3. The
     * same lateinit precondition applies as for ubicacionCalle.
     */
    private lateinit var destinoCalle:String                            //Calle del destino.


    /**
     * Metodo en el que se infla la vista del mapa.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view=inflater.inflate(R.layout.fragment_dalbevia, container, false)
        // The layout must host a SupportMapFragment with id map or this cast throws. getMapAsync
        // returns right away and calls onMapReady later, so gmap is not yet usable when the
        // listeners below are attached.
        val mapFragment=childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // This has to run before the listeners are attached, because the lateinit views they use
        // are only found here.
        initComponents(view)
        // The numbers are the codes that navigateTo branches on: 1 opens destination search, 2
        // drives the confirm button, 3 requests the ride and 6 opens configuration.
        lblDestino.setOnClickListener(navigateTo(1))
        btnMarker.setOnClickListener(navigateTo(2))
        btnPedirZounyOk.setOnClickListener(navigateTo(3))
        lblGeneroConductor.setOnClickListener(navigateTo(6))

        // Loads the rider asynchronously. Until its callback runs, rider is null and the chat and
        // scheduling paths that require it do nothing.
        obtenerRider()
        return view
    }

    /**
     * Se inicializan todos los componentes de la vista y se registra el fragmento
     * en el EventBus si todavia no lo esta.
     */
    private fun initComponents(view: View) {
        // The permission helper is built only when both activity and context exist. Otherwise
        // permisoUbicacion stays null and the later ?. calls are skipped.
        activity?.let { context?.let { contexto -> permisoUbicacion = PermisoUbicacion(it, contexto, 1) } }
        lblCountNoLeidasNotif=view.findViewById(R.id.lblCountNoLeidasNotif)
        permisoUbicacion?.validarPermisoUbicacion()
        // EventBus refuses to register the same subscriber twice, and onCreateView can run again
        // on the same fragment instance, so registration is guarded.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        lblDestino=view.findViewById(R.id.lblDestino)
        lblOrigen=view.findViewById(R.id.lblOrigen)
        imgPin=view.findViewById(R.id.imgPin)
        lblSaldo=view.findViewById(R.id.lblSaldo)
        btnMarker=view.findViewById(R.id.btnMarker)
        relativeinfoViaje=view.findViewById(R.id.relativeinfoViaje)
        btnPedirZounyOk=view.findViewById(R.id.btnPedirZounyOk)
        relativeDatosConductor=view.findViewById(R.id.relativeDatosConductor)
        imgPanic=view.findViewById(R.id.imgPanic)
        lblTotal =view.findViewById(R.id.lblTotal)
        lblGeneroConductor=view.findViewById(R.id.conductor)
        lblGeneroConductorImagen=view.findViewById(R.id.lblGeneroConductor)
        val imgCancelarViaje=view.findViewById<ImageView>(R.id.imgCancelarViaje)
        btnChat=view.findViewById(R.id.btnChat)
        lblMetodoPago=view.findViewById(R.id.lblMetodoPago)
        lblTiempoConductor=view.findViewById(R.id.lblTiempoConductor)
        imgCancelarViaje.setOnClickListener(navigateTo(5))
        linearOrigenDestino=view.findViewById(R.id.linearOrigenDestino)
        val imgCerrar = view.findViewById<ImageView>(R.id.imgCerrar)
        imgCerrar.setOnClickListener(navigateTo(7))
        lblAuto=view.findViewById(R.id.lblAuto)
        val lblFormaPago=view.findViewById<TextView>(R.id.forma_pago)
        lblFormaPago.setOnClickListener(navigateTo(8))  //abrir el modulo de formas de pago
        imgPanic.setOnClickListener(navigateTo(9))
        imgCentrarUbicacion=view.findViewById(R.id.imgLocation2)
        imgCentrarUbicacion.setOnClickListener(navigateTo(4))

        // Opens the search screen in origin mode; the esOrigen extra separates it from the
        // destination search opened by code 1.
        lblOrigen.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(activity, BuscarOrigenDestino::class.java).
                        putExtra("esOrigen", true))

            }

        })
        btnChat.setOnClickListener(navigateTo(10))

        var lblProgramarZouny = view.findViewById<TextView>(R.id.lblProgramarZouny)
        // Hands the current quote to the scheduled-trip screen instead of requesting a ride now.
        lblProgramarZouny.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent= Intent(context,SolicitudViajeProgramado::class.java)

                 //el monto es el monto del viaje.
                if(tarifa!=null && destinoPasajero!= null && rider!=null && rider!!.token!= null ){
                    // se guarda el destino antes de limpiar las variables
                    val destino = destinoPasajero
                    // The destination label is read here because limpiarVariablesYPantalla below
                    // sets it back to the placeholder text. lblOrigen is not reset there, so
                    // reading it later still gives the origin address.
                    val direccionDestino = lblDestino.text.toString()
                    val bundle=Bundle()
                    // With no chosen origin, the rider's last known location from CommonClass is
                    // sent as the origin.
                    if(origenPasajero!=null){
                        val origen = LatLng(origenPasajero!!.latitude, origenPasajero!!.longitude)
                        bundle.putParcelable("origenPasajero", origen)
                    }else{
                        val origen=LatLng(CommonClass.lastlocationRider.latitude, CommonClass.lastlocationRider.longitude)
                        bundle.putParcelable("origenPasajero", origen)
                    }
                    relativeinfoViaje.visibility=View.GONE

                    // Clears trip state and the map before the new screen opens. tarifa is not
                    // cleared there, so its monto, km and time can still be read below.
                    limpiarVariablesYPantalla()

                    bundle.putParcelable("destinoPasajero",destino)
                    intent.putExtra("monto", tarifa!!.monto)
                    intent.putExtra("bundle", bundle)
                    intent.putExtra("tokenRider",rider!!.token)
                    intent.putExtra("km_estimado",tarifa!!.km_estimado)
                    intent.putExtra("tiempoEstimado", tarifa!!.tiempoEstimado)
                    intent.putExtra("genero", rider!!.genero_conductor)
                    intent.putExtra("ubicacionPasajero",lblOrigen.text.toString())
                    intent.putExtra("destinoPasajero",direccionDestino)
                    intent.putExtra("destinoCalle",destinoCalle)
                    intent.putExtra("ubicacionCalle",ubicacionCalle)
                    activity?.startActivity(intent)
                }

            }

        })

    }

    /**
     * Obtenemos de firebase la informacion del Rider (pasajero), como su nombre,
     * su genero, su token de beldalia y su tarjeta, sus id.
     */
    private fun obtenerRider() {
        // The query runs only with a signed-in user; with no user, rider stays null.
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if(user!=null){
            ConsultaFireBase().obtenerRider(object:MyCallback{
                override fun onCallback(value: Rider?): Rider? {
                    if(value!=null){
                        rider=value
                        //Instancias la clase llamada Funciones rider, con la funcion seleccionar genero, y esta retorna el id.R.drawable etc.
                        lblGeneroConductorImagen.setCompoundDrawablesWithIntrinsicBounds(
                            FuncionesRider().generoSeleccionado(value.genero_conductor),
                            0, R.drawable.icn_flecha_editar,
                            0
                        )
                        //Muestro la imagen de la tarjeta y su numero.

                        if(value.tokenBeldalia!=null){
                            // The card label and brand icon are shown only when both a token and a
                            // brand are present. Otherwise the label keeps its layout text.
                            if (value.brand !=null){
                                lblMetodoPago.text ="*"+value.tarjeta
                                lblMetodoPago.setCompoundDrawablesWithIntrinsicBounds(FuncionesRider().imagenTarjeta(value.brand!!), 0, 0, 0);
                            }
                        }
                    }
                    return null
                }

            },user.uid)
        }

    }

    //Devuelve el listener de cada boton segun el codigo recibido.
    private fun navigateTo(codigo: Int): View.OnClickListener {
        // Builds one listener per code. Each click runs the single branch matching that code, and
        // codes with no branch do nothing.
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                if (codigo==1) {
                    startActivity(
                        Intent(activity, BuscarOrigenDestino::class.java).putExtra("esOrigen", false))
                } else if(codigo==2){
                    // The button text is the state of a small state machine: "Confirmar ubicación"
                    // becomes "Aceptar", or "Cancelar" when an origin is set without a
                    // destination, and "Aceptar" opens the fare panel. The comparisons use exact
                    // strings, so changing any label here or in onEvent breaks the flow.
                    if (btnMarker.text.toString() == "Confirmar ubicación") {
                        btnMarker.text = "Aceptar"
                        if (esOrigen) {
                            // While confirming, the point under the centered imgPin, which is the
                            // camera target, becomes the origin. Its old marker is removed first
                            // so only one origin pin remains.
                            origenPasajero = gmap.cameraPosition.target
                            markerOrigen?.remove()
                            markerOrigen=gmap.addMarker(MarkerOptions().position(gmap.cameraPosition.target).
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_2)))
                            imgPin.visibility = View.GONE
                            lblOrigen.text = FuncionesRider().obtenerDireccion(gmap.cameraPosition.target, activity)


                            // A route is drawn only if a destination already exists. With none,
                            // the button turns into "Cancelar" so the rider can back out.
                            if(destinoPasajero!=null)
                                dibujarLinea(gmap.cameraPosition.target,destinoPasajero!!)
                            else
                                btnMarker.text="Cancelar"

                        } else {
                            // Same confirmation for the destination. The route starts from the
                            // chosen origin or, if there is none, from the rider's last known
                            // location.
                            destinoPasajero = gmap.cameraPosition.target
                            markerDestino?.remove()
                            markerDestino=gmap.addMarker(MarkerOptions().position(gmap.cameraPosition.target).
                                    icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_1)))
                            lblDestino.text = FuncionesRider().obtenerDireccion(gmap.cameraPosition.target, activity)
                            destinoCalle=FuncionesRider().getStreet(gmap.cameraPosition.target,activity)
                            imgPin.visibility = View.GONE
                            var origen:LatLng?=null
                            if (origenPasajero!=null) origen= origenPasajero!! else
                                origen= LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude)

                            dibujarLinea(origen,destinoPasajero)
                        }

                    } else if(btnMarker.text=="Aceptar"){



                        // Swaps the confirm button for the fare panel that holds the request
                        // button.
                        btnMarker.visibility=View.GONE
                        relativeinfoViaje.visibility=View.VISIBLE

                        val origen=if (origenPasajero==null)
                            LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude)
                        else
                            origenPasajero
                        origen?.let {
                            ubicacionCalle=FuncionesRider().getStreet(it,activity)
                        }

                        // The fare is computed only when a route has been drawn, using that
                        // route's estimated time and km. TarifaViaje writes the amount into
                        // lblTotal. With no route, tarifa keeps whatever value it had before.
                        dibujarCamino?.let {
                            tarifa= TarifaViaje()
                            tarifa?.tiempoEstimado = it.tiempoEstimado
                            tarifa?.obtenerTarifa(it.tiempoEstimado,it.kmEstimado,lblTotal)
                        }
                    }else if(btnMarker.text=="Cancelar"){
                        // Backs out of confirmation and restores the origin label from the last
                        // rider position received through event 10.
                        relativeinfoViaje.visibility=View.GONE
                        limpiarVariablesYPantalla()
                        btnMarker.visibility=View.GONE
                        lblOrigen.text= FuncionesRider().obtenerDireccion(nuevaUbicacionPasajero,activity)
                    }
                }else if(codigo==3){
                   // The request button is passed along with the trip data. Events 5 and 23 and
                   // limpiarVariablesYPantalla set it enabled again.
                   context?.apply {
                       FuncionesRider().pedirZouny(tarifa,destinoPasajero,origenPasajero,activity,this,lblOrigen.text.toString()
                           ,lblDestino.text.toString(),destinoCalle,ubicacionCalle,btnPedirZounyOk)
                   }
                }else if(codigo==4){
                    // During a trip in progress the camera centers on the last reported trip
                    // position, and does nothing if none has arrived. In every other state it
                    // centers on the rider's last location at zoom 15.
                    if(statusViaje.equals("En Curso")){
                        ubicacionViajeEnCurso?.let {
                            gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(ubicacionViajeEnCurso, 15f))
                        }
                    }else
                    gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude), 15f))
                }else if(codigo==5){
                    // Cancelling needs both the loaded driver and the trip; if either is null the
                    // click does nothing. With a known trip position, a copy of it and the radius
                    // check are passed on; otherwise null and false are passed.
                    if(driver!=null&&viaje!=null)
                    ubicacionViajeEnCurso?.let {
                        //copia de la ubicacion del viaje en curso
                        val ubicacionViaje= LatLng(it.latitude,it.longitude)
                        //verifico si la ubicacion del viaje esta dentro del radio del destino
                        val dentroRadio=dentroRadio(viaje!!,it)
                        //muestro el dialogo de cancelacion con el id del viaje y el token del conductor
                        CancelacionViaje().mostrarDialogCancelar(activity,idViaje,driver!!.token,ubicacionViaje,dentroRadio)

                    }?:CancelacionViaje().mostrarDialogCancelar(activity,idViaje,driver!!.token,null,false)
                }else if(codigo==6){
                    startActivity(Intent(activity,Configuracion::class.java))
                }else if(codigo==7){
                    // Closes the fare panel and resets all trip state, the same reset used after a
                    // trip ends.
                    relativeinfoViaje.visibility=View.GONE
                    limpiarVariablesYPantalla()

                }else if(codigo==8){
                   startActivity(Intent(activity,EstablecerTarjetaPredeterminada::class.java))
                }else if(codigo==9){
                    // idViaje, viaje and the trip position may be null here when no trip is
                    // active; they are passed as they are.
                    Panico().mostrarDialogPanico(activity,idViaje,viaje,ubicacionViajeEnCurso)
                }else if(codigo==10){
                    // The chat opens only when both the trip and the rider are loaded. unit is
                    // null when either is missing, because run or let then yields null, and that
                    // case is logged.
                    val unit = viaje?.run {
                        Log.e("wawawa", "aaaaaaaaaaaa")
                        rider?.let {
                            startActivity(Intent(activity, ChatViaje::class.java)
                                .putExtra("id_viaje", idViaje)
                                .putExtra("nombre", it.nombre)
                                .putExtra("idConductor", this.conductorID))
                        }
                    }

                    if (unit == null) {
                        Log.e("elviaje", "NULLLLL")
                    }
                }
            }
        }
    }

    //Metodo para verificar si esta dentro del radio
    private fun dentroRadio(viaje: Viaje,ubicacion: LatLng):Boolean {
        // The radius is in meters and is read from Paper storage. A missing value or 0 falls back
        // to 500.
        var radio: Int? = Paper.book().read("radioFinalizacion")
        //si el radio no esta guardado o es 0 se usan 500 metros
        if (radio == 0 || radio == null) {
            radio = 500
        }

        // ubicacion actual del viaje
        val ubicacionActual = Location("2q")
        ubicacionActual.setLongitude(ubicacion.longitude)
        ubicacionActual.setLatitude(ubicacion.latitude)
        // obtengo el destino del pasajero

        val ubicacionDestino = Location("")
        val destino =viaje.coordenadasDestinoPasajero
        if (destino != null) {
            ubicacionDestino.setLatitude(destino.getLatitude())
            ubicacionDestino.setLongitude(destino.getLongitude())
        }else{
            return false
        }

        return ubicacionActual.distanceTo(ubicacionDestino) <= radio

    }

    // El objeto GoogleMap permite controlar los datos mostrados en el mapa.
    /**
     * Manipula el mapa una vez que ya este disponible.
     * Este callback se llama cuando el mapa esta listo. Si el mapa es nulo no se hace nada.
    */
    override fun onMapReady(googleMap: GoogleMap?) {
        // With a null map nothing is assigned, and gmap stays uninitialized. Until this runs,
        // every handler that touches gmap throws UninitializedPropertyAccessException. The camera
        // starts on the rider's last known location at zoom 15.
        googleMap?.let {
            gmap=it
            gmap.mapType = GoogleMap.MAP_TYPE_NORMAL
            gmap.isTrafficEnabled = false
            gmap.isIndoorEnabled = false
            gmap.isBuildingsEnabled = false
            val uiSettings =googleMap.uiSettings
            uiSettings.isZoomControlsEnabled = false
            gmap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude), 15f))
        }
    }

    //Recibe los mensajes del EventBus y actua segun el codigo de la app.
    @Subscribe
    fun onEvent(event: EventBusMessage){
        // @Subscribe without a thread mode uses EventBus POSTING, so the handler runs on the
        // poster's thread. Since it changes views, posts must come from the main thread.
        Log.e("event",event.codigoApp.toString())
        // Codes 1 and 2 enter pin mode for the destination and the origin: the center pin and the
        // confirm button are shown, and esOrigen records which point the confirmation will set.
        if(event.codigoApp==1){
            esOrigen=false
            imgPin.visibility=View.VISIBLE
            btnMarker.visibility=View.VISIBLE
            btnMarker.text="Confirmar ubicación"
        }else if(event.codigoApp==2){
            esOrigen=true
            imgPin.visibility=View.VISIBLE
            btnMarker.visibility=View.VISIBLE
            btnMarker.text="Confirmar ubicación"
        }else if(event.codigoApp==3){
            // Code 3 is a destination chosen from search. It sets the destination, the pin and the
            // camera, draws the route from the origin or the last location, and jumps the button
            // straight to "Aceptar", skipping camera confirmation.
            val latlng=event.coordenadaOrigenDestino.getLatLng()
            latlng?.let {
                esOrigen=false
                lblDestino.text=event.coordenadaOrigenDestino.getAddress()
                destinoCalle=FuncionesRider().getStreet(event.coordenadaOrigenDestino.getLatLng(),activity)

                markerDestino?.remove()
                markerDestino=gmap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_1)).position(it))
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 15f))
                destinoPasajero=it


                dibujarLinea((origenPasajero?: LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude)),destinoPasajero)
                btnMarker.visibility=View.VISIBLE
                btnMarker.text="Aceptar"
            }
        }else if(event.codigoApp==4){
            //cuando cambiamos el origen

            val latlng=event.coordenadaOrigenDestino.getLatLng()
            // Code 4 sets the origin from search. A route is drawn only if a destination already
            // exists, because dibujarLinea ignores a null end.
            latlng?.let {
                esOrigen=true
                origenPasajero=it

                markerOrigen?.remove()
                markerOrigen=gmap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_2)).position(it))
                //CameraUpdateFactory es la clase que se usa para mover la camara del mapa
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 15F))


                lblOrigen.setText(FuncionesRider().obtenerDireccion(it,activity))
                dibujarLinea(it,destinoPasajero)


            }
        }else if(event.codigoApp==5){
            // Code 5 reports that no drivers are available. The request button is enabled again so
            // the rider can retry.
            SinCunductores().mostrarDialogSinConductores(activity)
            btnPedirZounyOk.isEnabled=true
        }else if(event.codigoApp==6){
            Toast.makeText(context,"no acepto",Toast.LENGTH_SHORT).show()
        }else if(event.codigoApp==7){
            // Codes 7 and 14 start following a trip document. Code 14 also hides the origin and
            // destination panel.
            revisarViaje(event.viajeId)
        }else if(event.codigoApp==8){
            // Code 8 is a new driver position. While Aceptado the car moves and the route runs
            // toward the rider's origin. While En Curso the position is stored as the trip
            // position and the route runs to the destination, whose pin is redrawn on each update.
            val location = event.nuevaCoordenadaDriver
            location?.let {
                //Estas en el origen y te llego un nuevo lat lng.
                if(statusViaje.equals("Aceptado")){
                    //lat lnd del conductor
                    val conductor=LatLng(it.latitude,it.longitude)
                    //lat lng de origen del pasajero
                    origenPasajero?.let {
                        moverAuto(conductor, origenPasajero)
                    }
                }
                //Estas en el destino
                if(statusViaje.equals("En Curso")){
                    viaje?.apply {
                        markerRider?.remove()//el icono que tiene el auto
                            ubicacionViajeEnCurso = LatLng(it.latitude,it.longitude)
                            coordenadasDestinoPasajero?.apply {
                                val destinoViaje= LatLng(this.latitude,this.longitude)

                                moverAuto(LatLng(it.latitude,it.longitude),destinoViaje)
                                //el puntero rojo
                                markerDestino?.remove()
                                markerDestino=gmap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_1)
                                ).position(destinoViaje))


                            }
                    }
                }
            }
        }else if(event.codigoApp==10){
            // Code 10 is a new rider position. The origin label follows it only until an origin is
            // chosen, the camera follows it only while no trip status exists, and the rider pin is
            // redrawn only with no status or Aceptado.
            nuevaUbicacionPasajero= LatLng(event.location.latitude,event.location.longitude)
            if(origenPasajero==null){
                lblOrigen.text=FuncionesRider().obtenerDireccion(nuevaUbicacionPasajero,activity)
            }
            markerRider?.remove()
            if(statusViaje==null)
                gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(nuevaUbicacionPasajero, 15F))
            if(statusViaje==null||statusViaje.equals("Aceptado")){
                nuevaUbicacionPasajero?.let {
                    markerRider=gmap.addMarker(MarkerOptions().icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.pin_2)).position(it))
                }
            }
        }else if(event.codigoApp==11){
            // Code 11 updates the preferred driver-gender icon, using the same drawable layout as
            // obtenerRider.
            lblGeneroConductorImagen.setCompoundDrawablesWithIntrinsicBounds(FuncionesRider().generoSeleccionado(event.genero),0,R.drawable.icn_flecha_editar,0)
        }else if(event.codigoApp==13){
            // Code 13 is a newly selected card. Its token replaces tokenBeldalia, which is later
            // used for the acceptance charge.
            tokenBeldalia=event.tokenBeldalia

            lblMetodoPago.text ="*"+event.noTarjeta
            lblMetodoPago.setCompoundDrawablesWithIntrinsicBounds(FuncionesRider().imagenTarjeta(event.brand),0,0,0);
        }else if(event.codigoApp==14){

            linearOrigenDestino.visibility=View.GONE
            revisarViaje(event.idViaje)

        }else if(event.codigoApp==19){
            // Code 19 is a removed card: the token is cleared in both places and only the asterisk
            // is left in the label.
            rider?.tokenBeldalia = null
            tokenBeldalia=null
            lblMetodoPago.text="*"
        }else if(event.codigoApp==20){
            // Code 20 supplies the token and the trip amount that the acceptance branch of
            // revisarViaje settles.
            tokenBeldalia=event.tokenBanwireopc
            monto=event.monto
        }else if (event.codigoApp==21){

            // "#,###.##" groups thousands and keeps at most two decimals without padding: 1234.5
            // shows as "$1,234.5" and 0 as "$0" under a locale that uses comma grouping.
            val format: NumberFormat = DecimalFormat("#,###.##")
            lblSaldo.text = "$" + format.format(event.saldo_a_favor).toString()
            saldoAFavor=event.saldo_a_favor.toDouble()

        }else if (event.codigoApp==23){
            btnPedirZounyOk.isEnabled=true
        }
    }



    /**
     * Does nothing if either end is null. Otherwise it replaces dibujarCamino, so the fare step
     * always reads the time and km of the most recent route.
     */
    private fun dibujarLinea(origin:LatLng?, destino:LatLng?){
        if(origin!=null&&destino!=null){
            dibujarCamino= DibujaCamino(origin,destino,gmap,lblTiempoConductor,true)
            dibujarCamino!!.dibujar()
        }
    }
    /**
     * Keeps the two latest driver positions. After a reset both are null: the first update A only
     * places the car. The next update B sets anterior to A and ultima to B and animates A to B.
     * The camera follows the driver at zoom 15, and the route to destino is redrawn on every
     * update.
     */
    private fun moverAuto(posicionConductor:LatLng, destino:LatLng?) {
        markerConductor?.remove()
        markerConductor=gmap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car)).position(posicionConductor))

        if (ultimaPosicionConductor != null) {
            posicionAnteriorConductor = ultimaPosicionConductor
        }
        ultimaPosicionConductor = LatLng(posicionConductor.latitude,posicionConductor.longitude)
        if (posicionAnteriorConductor != null) {
            markerConductor?.let {
                CarMoveAnim.carAnim(it, posicionAnteriorConductor as LatLng, ultimaPosicionConductor)
            }

        }
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(posicionConductor, 15f))
        dibujarLinea(posicionConductor,destino)

    }
    /**
     * Removing the previous registration first keeps a single listener on one trip document. Every
     * snapshot refreshes the state and the UI for its status, and errors are logged and skipped.
     */
    private fun revisarViaje(idViaje: String){
        Log.e("revisarViaje",idViaje)
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection(CommonClass().VIAJES).document(idViaje)
        listenerRegistration?.remove()
        listenerRegistration= docRef
            .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(
                    snapshot: DocumentSnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    if (e != null) {
                        Log.e("", "Listen failed!", e)
                        return
                    }

                    // A missing document or one without data changes nothing.
                    if (snapshot != null && snapshot.data != null) {
                        val viaje = snapshot.toObject(Viaje::class.java)

                        viaje?.let{

                            // idViaje is stored here so onResume can attach the listener again,
                            // and so obtenerNoMensajes, which requires it, can run.
                            this@MapaPasajero.idViaje = idViaje
                            this@MapaPasajero.viaje = it
                            lblAuto.text = (it.marca + " " + it.modelo + " - " + it.color + " \nPlaca: " + it.placa + " ").trimMargin()
                            statusViaje = it.status
                            // The origin is overwritten from the document on every snapshot.
                            origenPasajero= LatLng(it.coordenadasOrigenPasajero.latitude,it.coordenadasOrigenPasajero.longitude)
                            // Both active states show the driver panel, chat and panic button, and
                            // lock the drawer closed. The message counter starts only once,
                            // because obtenerNoMensajes assigns obtenerNumeroMensajes. Driver
                            // details are fetched again on every such snapshot.
                            if ((it.status == "Aceptado" || it.status == "En Curso")){

                                if(obtenerNumeroMensajes==null)
                                    obtenerNoMensajes()
                                contadorCancelado = 0
                                relativeDatosConductor.visibility=View.VISIBLE
                                btnChat.visibility=View.VISIBLE
                                relativeinfoViaje.visibility=View.GONE
                                imgPanic.visibility=View.VISIBLE
                                linearOrigenDestino.visibility=View.GONE
                                FuncionesRider().LOCK_MODE_LOCKED_CLOSED()
                                //Voy a mostrar la informacion del conductor.
                                if(it.conductorID!=null){
                                    informacionConductor(it.conductorID!!)
                                    idConductor= it.conductorID
                                }
                            }


                            //se descuenta el monto del saldo a favor y, si no alcanza, se cobra la diferencia con la tarjeta
                            if((it.status == "Aceptado"&&contadorAceptar==0)){
                                // Settles payment once per acceptance. With monto 150 and saldo
                                // 100, 50 is charged to the card and the saldo_a_favor field is
                                // deleted. With monto 80 and saldo 100, the field becomes 20 and
                                // nothing is charged. With monto equal to saldo, the field becomes
                                // 0.0 and nothing is charged.
                                contadorAceptar++
                                ultimaPosicionConductor = null
                                // Both animation positions are cleared so the first driver update
                                // for this trip only places the car.
                                posicionAnteriorConductor = null
                                var diferencia_a_cobrar:Double= 0.0
                                var nuevo_saldo_a_favor:Any= FieldValue.delete()
                                if(this@MapaPasajero.monto <= this@MapaPasajero.saldoAFavor){
                                    nuevo_saldo_a_favor= this@MapaPasajero.saldoAFavor  - this@MapaPasajero.monto
                                }else{
                                    nuevo_saldo_a_favor= FieldValue.delete()
                                    diferencia_a_cobrar=this@MapaPasajero.monto-this@MapaPasajero.saldoAFavor
                                }
                                // The card is charged only for a positive remainder, with the
                                // token from event 13 or 20, which may be null.
                                if(diferencia_a_cobrar>0)
                                    RealizarPago().realizarPagoBW(diferencia_a_cobrar,tokenBeldalia,idViaje,activity)
                                val auth = FirebaseAuth.getInstance()
                                val user = auth.currentUser

                                // The balance update, which either writes the number or deletes
                                // the field, runs only with a signed-in user. Only success is
                                // logged.
                                if(user!=null){
                                    val pasajeroRef =  db.collection(CommonClass().PASAJEROS).document(user.uid)
                                    pasajeroRef
                                        .update("saldo_a_favor",nuevo_saldo_a_favor)
                                        .addOnSuccessListener { Log.e("saldo_a_favor", "has been changed ") }
                                }
                                //rastrear el conductor
                                rastrear=Rastrear(it.conductorID)
                                    // Starts tracking the trip's driver id.
                                    // limpiarVariablesYPantalla stops it through removeListener.
                                    rastrear!!.rastrearZouny()
                            }
                            // A cancellation is handled once until an active status resets the
                            // counter. The screen is reset first, and then the cancellation dialog
                            // shows the cancelo value from the document.
                            if((it.status == "Cancelado"&&contadorCancelado==0)){
                                contadorCancelado++
                                limpiarVariablesYPantalla()
                                CancelacionViaje().conductorCancelaViaje(activity,it.cancelo)
                            }
                            // The first En Curso snapshot with no tracker starts one. Later
                            // snapshots drop the driver marker and draw the car at the rider's own
                            // last location. The destination pin is always redrawn, but the route
                            // appears only when the document has coordenadaInicioViaje.
                            if(it.status == "En Curso"){


                                if(rastrear==null){
                                    rastrear=Rastrear(it.conductorID)
                                    rastrear!!.rastrearZouny()

                                }else{
                                    markerConductor?.remove()
                                    markerRider?.remove()
                                    markerRider= gmap.addMarker(MarkerOptions().
                                            icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car)).
                                            position(LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude)))

                                }
                                    //origen
                                    var origenViaje: LatLng? = null
                                    val inicioViaje= it.coordenadaInicioViaje
                                    if (inicioViaje != null) {
                                        origenViaje = LatLng(inicioViaje.latitude,inicioViaje.longitude)
                                    }

                                    //destino
                                    val coordenadasDestino = it.coordenadasDestinoPasajero
                                    if (coordenadasDestino != null) {
                                        val destino = LatLng(coordenadasDestino.latitude,coordenadasDestino.longitude)

                                        markerDestino?.remove()
                                        markerDestino=gmap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_1)
                                        ).position(destino))
                                        dibujarLinea(origenViaje,destino)
                                    }


                            }
                            // A payment cancellation only resets the screen, with no dialog.
                            if(it.status == "Cancelado_pago"){
                                limpiarVariablesYPantalla()
                            }
                            // The rating screen opens only if driver details have loaded. Its
                            // extras are read before limpiarVariablesYPantalla, which sets driver,
                            // idViaje and idConductor to null, so the order matters.
                            if(it.status == "Fin Viaje"){
                                Log.e("el_viaje termino","xxxxxxxxxxx")
                                driver?.let {
                                    //abre la pantalla para calificar al conductor
                                    startActivity(Intent(activity, CalificarConductor::class.java)
                                            .putExtra("foto", it.foto_perfil)
                                            .putExtra("nombre", it.nombre)
                                            .putExtra("documento", idViaje)
                                            .putExtra("conductor", idConductor))
                                }
                                limpiarVariablesYPantalla()
                            }
                        }

                    }
                }
            })
    }

    /**
     * Returns the screen to the pre-trip state: it stops the message counter, the tracker and the
     * trip listener, clears coordinates, status and driver data, and restores the panels. tarifa,
     * viaje, monto, saldoAFavor and tokenBeldalia are not cleared.
     */
    private fun limpiarVariablesYPantalla(){
        obtenerNumeroMensajes?.detener()
        obtenerNumeroMensajes=null
        rastrear?.removeListener()
        btnPedirZounyOk.isEnabled=true
        ultimaPosicionConductor=null
        posicionAnteriorConductor=null
        destinoPasajero=null
        origenPasajero=null
        contadorAceptar=0
        lblDestino.text="¿A dónde te llevamos?"
        lblTotal.text="Calculando..."
        listenerRegistration?.remove()
        relativeDatosConductor.visibility=View.GONE
        lblCountNoLeidasNotif.visibility=View.GONE
        btnChat.visibility=View.GONE
        statusViaje=null
        // gmap.clear removes every marker and route, including those still referenced by the
        // marker fields. The rider pin added below is not stored in markerRider.
        gmap.clear()
        driver=null
        idViaje=null
        idConductor=null
        imgPanic.visibility=View.GONE
        linearOrigenDestino.visibility=View.VISIBLE

        gmap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_2)).
                position(LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude)))
        // Reverses the LOCK_MODE_LOCKED_CLOSED call made while a trip is Aceptado or En Curso.
        FuncionesRider().lockModeUnlicked()
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(CommonClass.lastlocationRider.latitude,CommonClass.lastlocationRider.longitude), 15f))
    }

    /**
     * Loads the driver asynchronously. Until it arrives, driver stays null, so cancellation and
     * rating do nothing. The id is also stored in Paper under "idConductor".
     */
    private fun informacionConductor(idConductor:String){
        val consultaFireBase =ConsultaFireBase()
        consultaFireBase.obtenerConductor(object : MyCallbackConductor {
            override fun onCallback(value: Driver?): Driver? {
                value?.let {
                    this@MapaPasajero.driver =it
                    //guardo el id del conductor
                    Paper.book().write("idConductor",idConductor)
                    InformacionConductor().colocarInformacionConductor(relativeDatosConductor,it)

                }
                return null
            }
        },idConductor)

    }


    /**
     * The trip listener is removed while the fragment is stopped. onResume attaches it again from
     * idViaje, and Firestore then delivers the document's current state.
     */
    override fun onStop() {
        permisoUbicacion?.stop()
        listenerRegistration?.remove()
        super.onStop()
    }

    /**
     * Unregistering here pairs with the guarded registration in initComponents. The trip listener
     * was already removed in onStop.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        rastrear?.removeListener()
        obtenerNumeroMensajes?.detener()
    }

     /**
      * Requires idViaje to be set, which revisarViaje does before calling this. The counter object
      * is created even without a signed-in user, which keeps the snapshot handler from calling
      * this again.
      */
     fun obtenerNoMensajes(){

        obtenerNumeroMensajes=ContadorMensajesChat()
        Log.e("oBENERO","MENSAJES")
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        user?.let {
            this.obtenerNumeroMensajes?.apply {
                this.obtenerContadorMensajes(this@MapaPasajero.idViaje!!,object:ContadorMensajesChat.ObtenerContadorMensajes{
                override fun obtenerContadorMensajes(noLeidos: Int) {
                       // With 0 unread messages the badge is hidden; otherwise it shows the count.
                       if(noLeidos==0)
                           lblCountNoLeidasNotif.visibility=View.GONE
                       else
                           lblCountNoLeidasNotif.visibility=View.VISIBLE

                        lblCountNoLeidasNotif.text=noLeidos.toString()

                }},it)

            }
        }
    }
    /**
     * If a trip was being followed, listening starts again so status changes made while the
     * fragment was stopped are applied.
     */
    override fun onResume() {
        super.onResume()
        permisoUbicacion?.resume()
        this@MapaPasajero.idViaje?.apply {
            revisarViaje(this)
        }

    }

}
