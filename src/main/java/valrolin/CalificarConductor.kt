/*
 * Shows the screen for rating a driver after a trip. The header date comes from the device clock.
 * The trip total and addresses come from a live Firestore listener on the trip document, and the
 * driver's name and photo come from intent extras. Saving writes the rating and comment to the
 * trip document. When a driver id was passed, the same rating is also handed to
 * FuncionesCalificaConductor to add to the driver's totals. The listener is kept in a field so it
 * can be removed in onDestroy.
 */
package valrolin

import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass
import modelo.Viaje

class CalificarConductor : AppCompatActivity() {

    /**
     * Stays null until obtenerInfoViaje registers the trip listener; onDestroy removes it if it is
     * set.
     */
    var listenerRegistration: ListenerRegistration? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calificar_conductor)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        val ratingBar = findViewById<RatingBar>(R.id.rating)
        val comentarios = findViewById<EditText>(R.id.txtComentrios)
        val lblFecha = findViewById<TextView>(R.id.lblFecha)
        val lblTotal = findViewById<TextView>(R.id.lblTotal)
        val lblOrigen = findViewById<TextView>(R.id.lblOrigen)
        val lblDestino = findViewById<TextView>(R.id.lblDestino)

        //Obtener fecha actual e imprimir
        val formatoMes = SimpleDateFormat("M", Locale.getDefault())
        val hoy = Date()
        val formatoDiaAnio = SimpleDateFormat("dd,yyyy", Locale.getDefault())
        // The month is taken from the numeric "M" pattern, which gives 1 to 12, and is turned into
        // an index from 0 to 11. For example, December gives "12", then index 11, which is
        // "Diciembre".
        val meses = arrayOf(
            "Enero",
            "Febrero",
            "Marzo",
            "Abril",
            "Mayo",
            "Junio",
            "Julio",
            "Agosto",
            "Septiembre",
            "Octubre",
            "Noviembre",
            "Diciembre"
        )
        val nombreMes = meses[formatoMes.format(hoy).toInt() - 1]
        // This holds day and year, e.g. "07,2024", so the label reads "Marzo
        // 07,2024".
        val diaYAnio = formatoDiaAnio.format(hoy)
        lblFecha.text = "$nombreMes $diaYAnio"

        //Obtener la info del Viaje

        val idDocumento = intent.getStringExtra("documento")
        val idConductor = intent.getStringExtra("conductor")
        // A missing "documento" extra makes the !! inside obtenerInfoViaje throw during onCreate.
        obtenerInfoViaje(idDocumento, lblTotal, lblOrigen, lblDestino)

        //Seteando estrellas
        val stars = ratingBar.progressDrawable as LayerDrawable
        // Layer 2 of a RatingBar's progress drawable is the filled-star layer, so only the
        // selected stars are tinted.
        stars.getDrawable(2).setColorFilter(
            applicationContext.resources.getColor(R.color.colorZounyAzul), PorterDuff.Mode.SRC_ATOP)
        // The bar starts at 5, so saving without touching it stores a rating of 5.
        ratingBar.rating = 5f


        //Info de conductor
        val lblNombreConductor = findViewById<TextView>(R.id.lblNombreConductor)
        val imgPerfilConductor = findViewById<ImageView>(R.id.imgPerfilConductor)

        lblNombreConductor.text = intent.getStringExtra("nombre")
        Picasso.get().load(intent.getStringExtra("foto")).into(imgPerfilConductor)



        findViewById<View>(R.id.imbBack).setOnClickListener{finish()}
        // The rating is read when the button is clicked. The trip update and the driver update are
        // started together and neither waits for the other. The driver update is skipped when the
        // "conductor" extra is absent.
        findViewById<View>(R.id.btnGuardarRating).setOnClickListener{ if (idDocumento != null) {
            registraRating(ratingBar.rating, comentarios.text.toString(), idDocumento)
            idConductor?.let { FuncionesCalificaConductor().obtenerViajesCompletados(it, ratingBar.rating) } } }
    }

    /**
     * These are two separate updates, not a batch. Only the comment update is observed: the screen
     * closes when it succeeds and stays open when it fails. An empty comment is still written, as
     * "".
     */
    private fun registraRating(rating:Float, comentarios:String,  documento:String?){

        val documentReference = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES).document(documento!!)

        documentReference.update("ratingConductor", rating)
        //Guardamos comentario si existiera

        documentReference.update("comentariosAlConductor",comentarios)
            .addOnSuccessListener {
                Log.e("Rating","Rating Actualizado")
                finish()
            }
    }


    /**
     * The listener fires on every change to the document, so the labels refresh on their own, for
     * example when the total is filled in later. A total of 0.0 shows "Calculando...". With
     * "#.00", 85.5 shows as "85.50", and 0.75 shows as ".75" with no leading zero.
     */
    private fun obtenerInfoViaje(idDocumento:String?, lblTotal:TextView, lblOrigen:TextView, lblDestino:TextView){

        listenerRegistration = FirebaseFirestore.getInstance().collection(CommonClass().VIAJES) .document(idDocumento!!)
            .addSnapshotListener(EventListener<DocumentSnapshot> { snapshot, e ->
                if (e != null) {
                    // After an error the labels keep whatever values they last showed.
                    Log.e("", "Listen failed!", e)
                    return@EventListener
                }

                if (snapshot != null) {
                    val viaje = snapshot.toObject(Viaje::class.java)
                    val df = DecimalFormat("#.00")

                    if (viaje != null) {

                        when {
                            viaje.total == 0.0 -> lblTotal.text = "Calculando..."
                            else -> lblTotal.text = "Total $" + df.format(viaje.total)
                        }

                        lblDestino.text = viaje.destinoCalle
                        lblOrigen.text = viaje.ubicacionCalle
                    }
                }
            })
    }


    /**
     * The listener is removed before the activity is torn down, so no later snapshot writes into
     * its views.
     */
    override fun onDestroy() {
        listenerRegistration?.remove()
        super.onDestroy()
    }
}
