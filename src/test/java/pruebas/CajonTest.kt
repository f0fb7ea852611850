/*
 * Signs a rider in through the Login screen and checks the drawer it opens: the header shows name,
 * balance and profile photo, each menu row starts its screen, and the last row signs out. The
 * second test checks the ways the drawer closes itself: another session token on the rider's
 * document, the same change when opened for a scheduled trip, and a lost network connection. Each
 * closing shows a dialog over the Login screen.
 */
package pruebas

import acerca_de.AcercaDe
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import cajon.CajonActivity
import com.google.firebase.auth.FirebaseAuth
import io.paperdb.Paper
import login.Login
import mx.valrofen.appzounyrider.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** CajonActivity as Login opens it, and AcercaDe through its menu row. */
@RunWith(RobolectricTestRunner::class)
class CajonTest {
    @Before fun preparar() = Escena.preparar()

    /**
     * Reads a TextView under this view by id, used on the drawer header and the about screen's
     * decor view.
     */
    private fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Writes the Pasajeros document before signing in, so any extra fields are present when the
     * drawer first reads it.
     */
    private fun abrirCajon(extra: Map<String, Any?> = emptyMap()): CajonActivity {
        Escena.pasajero(extra = extra)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.txtCorreo).setText("ana@correo.mx")
        login.findViewById<EditText>(R.id.txtPassword).setText("secreta1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // Sign-in answers asynchronously, so this waits until Login has started its next activity.
        Escena.esperar { shadowOf(login).peekNextStartedActivity() != null }
        val cajon = Escena.siguiente(login, CajonActivity::class.java).get()
        // The name label fills only after the rider document is read; waiting here keeps later
        // header checks stable.
        Escena.esperar { cajon.findViewById<TextView>(R.id.lblNombre).text.isNotEmpty() }
        return cajon
    }

    @Test fun cajonMuestraAlPasajeroYAbreCadaPantalla() {
        val foto = File.createTempFile("foto", ".png")
        // An 8×6 image written to a temp file; its width of 8 later proves the drawer loaded this
        // exact file.
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", foto)
        val cajon = abrirCajon(mapOf("saldo_a_favor" to 1234.5, "foto_perfil" to Uri.fromFile(foto).toString()))
        val cabecera = cajon.findViewById<View>(R.id.linearDrawer)
        // 1234.5 shows as "$1,234.5", grouped but not padded to two decimals.
        assertEquals("Ana López" to "Saldo $1,234.5", cabecera.texto(R.id.lblNombre) to cabecera.texto(R.id.lblSaldo))
        val img = cabecera.findViewById<ImageView>(R.id.imgFotoPerfil)
        // Picasso batches its results on a 200 ms delay: let the clock run.
        Escena.esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); img.drawable != null }
        assertEquals(8, (img.drawable as BitmapDrawable).bitmap.width)

        val lista = cajon.findViewById<RecyclerView>(R.id.listaCajon)
        // A fixed-size layout pass creates view holders for every row, which
        // findViewHolderForAdapterPosition needs.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        lista.layout(0, 0, 480, 2000)
        val fila = { i: Int -> lista.findViewHolderForAdapterPosition(i)!!.itemView }
        val pantallas = listOf("perfil.PerfilRider", "configuracion.Configuracion", "historial.listado_historial.ListadoHistorial",
            "fenrador.lista_viajes.ListaViajesProgramados", "garveria.FormasPago", "ayuda.AyudaPasajero", "tickets.listado.ListadoTikets")
        // Rows 0 to 6 each start the screen at the same index of pantallas.
        pantallas.forEachIndexed { i, clase ->
            fila(i).performClick()
            assertEquals(clase, shadowOf(cajon).nextStartedActivity.component!!.className)
        }
        // Row 7 opens AcercaDe, and its back button finishes it.
        fila(7).performClick()
        val acerca = Escena.siguiente(cajon, AcercaDe::class.java).get()
        assertEquals("Rider" to "Versión 1.0", acerca.window.decorView.texto(R.id.lblNombreApp) to acerca.window.decorView.texto(R.id.lblVersion))
        acerca.findViewById<View>(R.id.imbBack).performClick()
        assertTrue(acerca.isFinishing)

        // Row 8 signs out: the Firebase user and Paper's stored "nombre" are cleared and the
        // drawer closes.
        fila(8).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(Paper.book().read<String>("nombre"))
        assertTrue(cajon.isFinishing)
    }

    /**
     * The dialog counts only while shown and when its context wraps a Login activity, meaning the
     * warning appears over the login screen.
     */
    private fun sobreLogin(d: Dialog) = d.isShowing && (d.context as ContextWrapper).baseContext is Login

    @Test fun otraSesionOSinConexionCierranElCajon() {
        val cajon = abrirCajon()
        // A token_sesion that differs from this session's means the account is in use elsewhere.
        Escena.db.collection("Pasajeros").document(FirebaseAuth.getInstance().currentUser!!.uid).update("token_sesion", "OTRO")
        Escena.idle()
        assertTrue(cajon.isFinishing)
        // Only the dialog with lblNo is checked, so other dialogs shown earlier are ignored.
        assertTrue(sobreLogin(ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.lblNo) != null }))

        // Opened for a scheduled trip: one rider update passes unchecked, a later token change still closes it.
        val pasajero = Escena.db.collection("Pasajeros").document(FirebaseAuth.getInstance().currentUser!!.uid)
        val programado = Robolectric.buildActivity(CajonActivity::class.java,
            Intent(Escena.app, CajonActivity::class.java).putExtra("idViajeProgramado", "VP")).setup().get()
        Escena.idle()
        pasajero.update("saldo_a_favor", 5.0)
        Escena.idle()
        pasajero.update("token_sesion", "TERCERO")
        Escena.idle()
        assertTrue(programado.isFinishing)

        val otro = Robolectric.buildActivity(CajonActivity::class.java).setup().get()
        // The active network is reported as disconnected wifi; the broadcast tells the drawer to
        // read it again.
        shadowOf(Escena.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        Escena.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Escena.idle()
        // A drawer opened directly, without Login, still closes when the connection drops.
        assertTrue(otro.isFinishing)
        val aviso = ShadowDialog.getLatestDialog()
        assertTrue(sobreLogin(aviso) && aviso.findViewById<View>(R.id.btnAceptar) != null)
    }
}
