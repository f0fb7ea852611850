/*
 * Runs the rider's main screen: a navigation drawer whose RecyclerView menu opens other screens, a
 * map fragment in the container, and a live Firestore listener on the signed-in rider's document.
 * Each snapshot refreshes the balance, name and photo in the drawer. It also caches profile fields
 * in Paper and posts EventBus messages for the balance and any current trip. It compares the
 * session token with the first one seen and closes the screen when it changes. A connectivity
 * listener also closes the screen when the connection drops.
 */
package cajon

import acerca_de.AcercaDe
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ayuda.AyudaPasajero
import renrivel.BuscarConductor
import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.squareup.picasso.Picasso
import configuracion.Configuracion
import consulta.ConsultaFireBase
import historial.listado_historial.ListadoHistorial
import io.paperdb.Paper
import java.text.DecimalFormat
import login.Login
import login.dialog.DialogSesionCerrada
import dalbevia.MapaPasajero
import modelo.EventBusMessage
import modelo.Rider
import modelo.Viaje
import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import org.greenrobot.eventbus.EventBus
import pantallas.SinInternet
import perfil.PerfilRider
import garveria.FormasPago
import tickets.listado.ListadoTikets
import utilerias.AppLifecycleObserver
import utilerias.MyCallbackViaje
import fenrador.lista_viajes.ListaViajesProgramados

@Suppress("DEPRECATION")
class CajonActivity : AppCompatActivity(), DroidListener {
    /**
     * Session token taken from the first snapshot. Later snapshots are compared with it, and it is
     * reset to null when a mismatch closes the screen.
     */
    private var sesion_id: String? = null
    /**
     * Scheduled trip id from the launching intent. It is also the fallback when the
     * "viajeProgramado" preferences hold no id, and it is cleared after one skipped token check.
     */
    private var idViajeProgramado: String? = null

    private lateinit var mDroidNet: DroidNet
    private lateinit var adapter: AdapterMenu
    private lateinit var drawerToggle: ActionBarDrawerToggle

    private lateinit var lblSaldo: TextView
    private lateinit var linearDrawer: LinearLayout

    /**
     * Handle for the rider-document snapshot listener, removed in onDestroy so no more callbacks
     * reach this instance.
     */
    private var listenerRegistration: ListenerRegistration? = null
    private val appLifecycleObserver = AppLifecycleObserver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cajon)

        // Assigns the static toolbar in the companion object, so it refers to the most recently
        // created instance.
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        toolbar.setNavigationIcon(R.drawable.menu)

        drawerLayout = findViewById(R.id.drawerLayout)
        linearDrawer = findViewById(R.id.linearDrawer)

        mDroidNet = DroidNet.getInstance()
        // This activity receives onInternetConnectivityChanged until onDestroy unregisters it.
        mDroidNet.addInternetConnectivityListener(this)

        lblSaldo = findViewById(R.id.lblSaldo)

        val btnCerrarMenu: ImageView = findViewById(R.id.btnCerrarMenu)
        btnCerrarMenu.setOnClickListener { drawerLayout.closeDrawer(linearDrawer) }


        // The observer is registered on the process lifecycle; onDestroy removes it again.
        appLifecycleObserver
            .also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }


        // Attaches the snapshot listener. Its callbacks are delivered asynchronously, so
        // Paper.init below has run before the first Paper write inside them.
        informacionPasajero()
        Paper.init(applicationContext)

        // Must run before any options item is selected, because onOptionsItemSelected uses the
        // lateinit drawerToggle.
        crearMenu()

        // The map fragment replaces whatever sits in the container view. The transaction is
        // committed asynchronously.
        val fragment: Fragment = MapaPasajero()
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        ft.replace(R.id.container, fragment)
        ft.commit()

        // When the launch intent carries a scheduled trip id, the driver search starts at once on
        // top of this screen, flagged as scheduled.
        idViajeProgramado = intent.getStringExtra("idViajeProgramado")
        if (idViajeProgramado != null) {
            val intentBusqueda = Intent(applicationContext, BuscarConductor::class.java)
            intentBusqueda.putExtra("esProgramado", true)
            intentBusqueda.putExtra("idViaje", idViajeProgramado)
            startActivity(intentBusqueda)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the navigation button to open or close the drawer. Other items fall
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    private fun crearMenu() {
        // Created with no overrides and used in this class only from onOptionsItemSelected.
        drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close) {}

        val menu: RecyclerView = findViewById(R.id.listaCajon)
        // List order defines the click positions handled below, from index 0 "Perfil" to index 8
        // "Cerrar sesión". Inserting or reordering an entry requires changing the when branches to
        // match.
        val items = ArrayList<ItemsMenu>()

        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_perfil_copy), "Perfil"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_config), "Configuración"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_historial), "Historial de viajes"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_viajes_programados_menu), "Viajes programados"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_tucuenta), "Formas de pago"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_ayuda), "Preguntas Frecuentes"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_ticket_menu), "Ayuda"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_info), "Acerca de"))
        items.add(ItemsMenu(BitmapFactory.decodeResource(resources, R.drawable.icn_cerrarsesion), "Cerrar sesión"))

        val clickMenu = object : ClickListenerMenu {
            override fun onClick(vista: View, position: Int) {
                // The drawer is closed first for every position, including one with no matching
                // branch.
                drawerLayout.closeDrawer(linearDrawer)
                when (position) {
                    0 ->
                        startActivity(Intent(applicationContext, PerfilRider::class.java))
                    1 ->
                        startActivity(Intent(applicationContext, Configuracion::class.java))
                    2 ->
                        startActivity(Intent(applicationContext, ListadoHistorial::class.java))
                    3 ->
                        startActivity(Intent(applicationContext, ListaViajesProgramados::class.java))
                    4 ->
                        startActivity(Intent(applicationContext, FormasPago::class.java))
                    5 ->
                        startActivity(Intent(applicationContext, AyudaPasajero::class.java))
                    6 ->
                        startActivity(Intent(applicationContext, ListadoTikets::class.java))
                     7 ->
                        startActivity(Intent(applicationContext, AcercaDe::class.java))
                     8 ->
                         {
                        // Sign-out path: it ends the Firebase session, deletes everything in the
                        // default Paper book (including the cached name fields) and closes this
                        // screen.
                        FirebaseAuth.getInstance().signOut()
                        Paper.init(applicationContext)
                        Paper.book().destroy()
                         finish() }
                }
            }
        }

        // The adapter receives the items and the click callback and reports the tapped position
        // back to clickMenu.
        adapter = AdapterMenu(items, clickMenu, applicationContext)
        menu.layoutManager = LinearLayoutManager(applicationContext)
        menu.adapter = adapter
    }

    override fun onDestroy() {
        // Stops the Firestore listener, the lifecycle observer and the connectivity callback
        // together. The listener is nullable because informacionPasajero sets it.
        listenerRegistration?.remove()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        super.onDestroy()
        mDroidNet.removeInternetConnectivityChangeListener(this)
    }

    //INFORMACION DEL PASAJERO
    private fun informacionPasajero() {

        val imgFotoPerfil: ImageView = findViewById(R.id.imgFotoPerfil)
        val lblNombre: TextView = findViewById(R.id.lblNombre)

        val database = FirebaseFirestore.getInstance()
        val referencia = database
            .collection(CommonClass().PASAJEROS)

        val firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser = firebaseAuth.currentUser
        // Requires a signed-in user. With none, the !! throws NullPointerException and onCreate
        // fails.
        val idUsuario = firebaseUser!!.uid

        listenerRegistration = referencia.document(idUsuario).addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.e("error", "Listen failed!", e)
                return@addSnapshotListener
            }
            if (snapshot != null) {
                val objetoPasajero: Rider? = snapshot.toObject(Rider::class.java)
                if (objetoPasajero != null) {
                    // Groups thousands and keeps at most two decimals. For example, 1234.567
                    // becomes "1,234.57" in an English locale and is shown as "Saldo $1,234.57".
                    val formatter = DecimalFormat("#,###.##")
                    lblSaldo.text = "Saldo $" + formatter.format(objetoPasajero.saldo_a_favor)

                    val dataSaldo = EventBusMessage()
                    // Subscribers on the default EventBus receive the balance under this code on
                    // every snapshot.
                    dataSaldo.codigoApp = 21
                    dataSaldo.saldo_a_favor = objetoPasajero.saldo_a_favor
                    EventBus.getDefault().post(dataSaldo)

                    // Runs on every snapshot that names a current trip, so the trip lookup and its
                    // event can repeat for the same trip.
                    if (objetoPasajero.viaje_actual != null)
                        informacionViaje(objetoPasajero.viaje_actual!!)

                    // The first snapshot only records the token; comparisons start with the second
                    // one.
                    if (sesion_id == null)
                        sesion_id = objetoPasajero.token_sesion
                    else
                    {
                        Log.e("wawawa", "viaje "+idViajeProgramado)

                        val prefs =
                            applicationContext.getSharedPreferences(
                                "viajeProgramado",
                                MODE_PRIVATE
                            )
                        // The stored value wins; the intent's id is used only when nothing is
                        // stored under that key, until it has been used once.
                        val idProgramado = prefs.getString(
                            "idViajeProgramado",
                            idViajeProgramado
                        )

                        Log.e("wawawa", "viaje pr "+idProgramado)

                        // A pending scheduled trip skips the token check exactly once, because the
                        // stored id and the intent's id are then cleared.
                        if(idProgramado==null)
                        {
                            // A token that differs from the recorded one closes the screen and
                            // clears sesion_id.
                            if (objetoPasajero.token_sesion != sesion_id)
                            {
                                // When mostrarMensaje is already true, no dialog is shown.
                                // Otherwise the closed-session dialog is shown through
                                // Login.login, if that is non-null.
                                if(mostrarMensaje)
                                    mostrarMensaje = true
                                else
                                    Login.login?.let { DialogSesionCerrada().cerrarSesion(it) }

                                sesion_id = null
                                finish()
                            }
                        }
                        else
                        {
                            val editor = prefs.edit()
                            // Writing null removes the key, and the intent's id is dropped, so the
                            // next lookup finds nothing and the token is checked again.
                            editor.putString("idViajeProgramado", null)
                            editor.apply()
                            idViajeProgramado = null
                        }
                    }

                    // Without a photo URL, the image view keeps whatever it showed before.
                    if(objetoPasajero.foto_perfil!=null)
                        Picasso.get().load(objetoPasajero.foto_perfil).into(imgFotoPerfil)
                    lblNombre.text = objetoPasajero.nombre + " " + objetoPasajero.apellidoPaterno

                    // These entries are rewritten on every snapshot and deleted by the sign-out
                    // branch.
                    Paper.book().write("nombre", objetoPasajero.nombre)
                    Paper.book().write("apellidoPaterno", objetoPasajero.apellidoPaterno)
                    Paper.book().write("fecha_registro", objetoPasajero.fecha_registro)
                    // apellidoMaterno is overwritten only when present, so an older cached value
                    // stays when the field becomes null.
                    if (objetoPasajero.apellidoMaterno != null)
                        Paper.book().write("apellidoMaterno", objetoPasajero.apellidoMaterno)
                }
            }
        }
    }

    //OBTENER INFORMACION DEL VIAJE ACTUAL
    private fun informacionViaje(idViaje: String) {
        Log.e("idviaje", idViaje)
        // The trip is read through ConsultaFireBase, and the callback decides whether to announce
        // it.
        ConsultaFireBase().obtenerViaje(object : MyCallbackViaje {
            override fun onCallback(viaje: Viaje?): Viaje? {

                if (viaje != null) {
                    Log.e("wawawawa", viaje.status)

                    // Statuses in the first branch post nothing. Every other status, including any
                    // not listed, posts code 14 with the trip id.
                    when (viaje.status) {
                        "Fin Viaje", "No Aceptado", "Cancelado_al_solicitar", "Cancelado" -> {
                        }
                        else -> {
                            val data = EventBusMessage()
                            data.codigoApp = 14
                            data.idViaje = idViaje
                            EventBus.getDefault().post(data)
                        }
                    }
                }


                return null
            }
        }, idViaje)
    }

    //SIN CONEXION A INTERNET MUESTRA EL AVISO Y CIERRA LA PANTALLA (EL LISTENER EJECUTA ESTE METODO CADA VEZ QUE HAY UN CAMBIO DE CONEXION)
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        // Only the disconnected case acts; regaining a connection does nothing here.
        if (!isConnected) {
            // Shows the no-connection dialog through Login.login before this screen finishes.
            SinInternet().mostrarDialogSinInternet(Login.login)
            finish()
        }
    }

    //EL BOTON ATRAS NO HACE NADA EN ESTA PANTALLA
    override fun onBackPressed() {}

    /**
     * Static state shared across instances and reachable from other classes.
     */
    companion object {
        /**
         * In this class it is read and written only inside the token-mismatch branch.
         */
        var mostrarMensaje = false

        /**
         * Views held statically. Each onCreate replaces them, and reading either before the first
         * onCreate throws UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var toolbar: Toolbar

        @SuppressLint("StaticFieldLeak")
        lateinit var drawerLayout: DrawerLayout
    }
}
