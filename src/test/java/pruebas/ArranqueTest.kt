/*
 * Starts the app under Robolectric with native graphics and checks that the launch intent opens
 * Login with its e-mail field, password field and login button visible. The activity is built from
 * the real launch intent. The test then walks the decor view to print every text, lays it out at
 * 480 by 800 and draws it into a PNG.
 */
package pruebas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import login.Login
import mx.valrofen.appzounyrider.R
import obtero.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The README's start example: MyApp, then the manifest's launcher activity; prints its texts and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueTest {
    /**
     * Runs before every test method; Escena.app, used below, is read after it.
     */
    @Before fun preparar() = Escena.preparar()

    @Test fun laAppAbreElLogin() {
        assertTrue(Escena.app is MyApp)
        // !! fails the test if the manifest declares no launcher activity for the package.
        val lanzador = Escena.app.packageManager.getLaunchIntentForPackage(Escena.app.packageName)!!
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the checks.
        val activity = Robolectric.buildActivity(Login::class.java, lanzador).setup().get()
        // Building with Login::class does not prove the intent names Login, so this assertion
        // checks it separately.
        assertEquals(Login::class.java.name, lanzador.component!!.className)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.txtCorreo).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.txtPassword).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLogin).visibility)

        val raiz = activity.window.decorView
        textos(raiz).forEach { println("pantalla: $it") }
        // EXACTLY specs make the decor view exactly 480 by 800 pixels whatever its content wants,
        // matching the bitmap size.
        raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        raiz.layout(0, 0, 480, 800)
        val imagen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        // The path is relative, so the PNG goes under target in the working directory, and
        // FileOutputStream throws if that folder does not exist.
        val archivo = File("target/arranque.png")
        FileOutputStream(archivo).use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("captura: ${archivo.absolutePath}")
    }

    /**
     * A depth-first walk in child order. EditText is matched before TextView because it is a
     * subclass, giving "[hint] text"; for example, hint Correo with no text gives "[Correo] ". Any
     * other view adds nothing.
     */
    private fun textos(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        is EditText -> listOf("[${v.hint ?: ""}] ${v.text}")
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
}
