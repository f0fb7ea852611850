/*
 * Shows the detail of one trip whose id arrives as the "idViaje" intent extra. onCreate binds the
 * labels, shows a waiting dialog and asks ConsultaFireBase for that trip. The screen is filled in
 * only inside the MyCallbackViaje callback, which closes the dialog first. The callback fills the
 * labels, colours the rating stars, loads a static map image when both end coordinates exist, and
 * uses calcularTiempoRecorrido for the elapsed time.
 */
package historial.listado_historial.detalle

import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

import consulta.ConsultaFireBase

import dmax.dialog.SpotsDialog

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import modelo.Viaje

import mx.valrofen.appzounyrider.R
import mx.valrofen.common.CommonClass

import utilerias.MyCallbackViaje

class DetalleViaje : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalle_viaje)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val idViaje = intent.getStringExtra("idViaje")

        Log.e("viaje",idViaje)

        // "#.00" always prints two decimals but no leading zero, so 12.5 becomes "12.50" and 0.5
        // becomes ".50"; the result is prefixed with "$" for both total labels.
        val formatoFecha = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val formatoHora = SimpleDateFormat("HH:mm", Locale.getDefault())
        val decimalFormat = DecimalFormat("#.00")

        var lblTiempo = findViewById<TextView>(R.id.lblTiempo)
        var lblViaje = findViewById<TextView>(R.id.lblViaje)
        var lblFechaRegistro = findViewById<TextView>(R.id.lblFechaRegistro)
        var lblHora = findViewById<TextView>(R.id.lblHora)
        var lblTarifa = findViewById<TextView>(R.id.lblTarifa)
        var lblPorMin = findViewById<TextView>(R.id.lblPorMin)
        var lblPorKM = findViewById<TextView>(R.id.lblPorKM)
        var ratingBar2 = findViewById<RatingBar>(R.id.ratingBar2)
        var lblTotal2 = findViewById<TextView>(R.id.lblTotal2)
        var lblTotal = findViewById<TextView>(R.id.lblTotal)
        var lblOrigen = findViewById<TextView>(R.id.lblOrigen)
        var lblDestino = findViewById<TextView>(R.id.lblDestino)
        var lblDesde = findViewById<TextView>(R.id.lblDesde)
        var lblHasta = findViewById<TextView>(R.id.lblHasta)
        var lblNomprePasajero = findViewById<TextView>(R.id.lblNomprePasajero)
        var lblKM = findViewById<TextView>(R.id.lblKM)
        var imgMapa = findViewById<ImageView>(R.id.imgMapa)

        var btnBack = findViewById<ImageView>(R.id.imbBack)

        btnBack.setOnClickListener {
            finish()
        }


        // The dialog is shown before the query starts and dismissed as the first step of the
        // callback, so it closes whether or not a trip came back.
        val progressbar = SpotsDialog(this)
        progressbar.show()
        progressbar.setMessage("Espere un momento...")

        val consulta = ConsultaFireBase()
        consulta.obtenerViaje(object : MyCallbackViaje {
            override fun onCallback(viaje: Viaje?): Viaje? {

                progressbar.dismiss()


                // When the callback receives null, every view keeps its layout text and only the
                // dialog is closed.
                if (viaje != null) {


                    // The elapsed time runs from inicioViaje to finViaje when the trip ended,
                    // otherwise to horaCancelacion when it was cancelled. Without a start time, or
                    // with neither end time, lblTiempo is left untouched.
                    if (viaje.inicioViaje != null) {
                        if (viaje.finViaje != null) {
                                Log.e("viaje","fin viaje")
                                calcularTiempoRecorrido(viaje.finViaje!!, viaje.inicioViaje!!, lblTiempo)
                        }else{
                            if (viaje.horaCancelacion != null) {
                                Log.e("viaje","cancelado")
                                calcularTiempoRecorrido(viaje.horaCancelacion!!, viaje.inicioViaje!!, lblTiempo)
                            }else{
                                Log.e("viaje","el usuario no inicio el viaje")
                            }
                        }
                    }
                    Log.e("wawawawa",viaje.tarifa_minuto.toString())
                    // Shows the "nombre" entry of infoConductor; a missing key prints "null", and
                    // a null infoConductor leaves the label unchanged.
                    viaje.infoConductor?.let {
                        lblNomprePasajero.text = it["nombre"].toString()

                    }
                    lblViaje.text = "Viaje ${idViaje}"
                    lblFechaRegistro.text = formatoFecha.format(viaje.fecha_registro)
                    lblHora.text = formatoHora.format(viaje.fecha_registro)
                    lblTarifa.text = "${viaje.base}"
                    lblPorMin.text = "$ ${viaje.tarifa_minuto} por  min."
                    lblPorKM.text = "$ ${viaje.tarifa_km} por km"
                    lblDesde.text = viaje.ubicacionPasajero
                    lblHasta.text = viaje.destinoPasajero
                    lblOrigen.text = viaje.ubicacionCalle
                    lblDestino.text = viaje.destinoCalle
                    lblTotal2.text = "$" + decimalFormat.format(viaje.total)
                    lblTotal.text = "$" + decimalFormat.format(viaje.total)
                    // The rating is set before the bar is made an indicator, so the user can see
                    // it but not change it.
                    ratingBar2.rating = viaje.ratingCliente.toFloat()
                    ratingBar2.setIsIndicator(true)


                    // Layer 2 of a RatingBar's progress LayerDrawable is the filled-stars layer;
                    // SRC_ATOP tints only its opaque pixels.
                    val stars = ratingBar2.progressDrawable as LayerDrawable
                    stars.getDrawable(2).setColorFilter(applicationContext.resources.getColor(R.color.colorZounyAzul), PorterDuff.Mode.SRC_ATOP)

                    Log.e("kn", viaje.km_estimado.toString())

                    lblKM.text = "~ ${viaje.km_estimado}"

                    // The map is requested only when both the passenger origin and the trip end
                    // point are present, so the !! reads below cannot meet null.
                    if (viaje.coordenadaFinViaje != null && viaje.coordenadasOrigenPasajero != null) {
                        var origen = viaje.coordenadasOrigenPasajero
                        var destino = viaje.coordenadaFinViaje

                        val latOrigen = origen!!.latitude
                        val lngOrigen = origen!!.longitude
                        val latDestino = destino!!.latitude
                        val lngDestino = destino!!.longitude
                        // The Google Static Maps image is centred on the plain average of the two
                        // points, e.g. (19.0, -99.0) and (19.2, -99.2) give 19.1,-99.1, with one
                        // marker per point; Picasso fetches it asynchronously into imgMapa.
                        Picasso.get().load("https://maps.googleapis.com/maps/api/staticmap?size=800x400&center=" + ((latOrigen + latDestino) / 2) + "," + ((lngOrigen + lngDestino) / 2) + "&markers=icon:https://pins.example/app/pin_2.png%7C" + latOrigen + "," + lngOrigen + "&markers=icon:https://pins.example/app/pin_1.png%7C" + latDestino + "," + lngDestino + "&key=" + CommonClass().KEY_DIBUJAR_RUTA).into(imgMapa)
                    }


                }

                return null

            }
        }, idViaje!!)


    }
    /**
     * Splits fin minus inicioViaje with integer division, with no zero padding: 3,725,000 ms gives
     * 3725 s, 62 min and 1 h, shown as "1:2:5". Hours are not wrapped, and an end before the start
     * yields negative parts.
     */
    fun calcularTiempoRecorrido(fin: Date, inicioViaje: Date, lblTiempo:TextView) {
        // Calcular la diferencia en milisegundos
        val diffInMillis = fin.time - inicioViaje.time

        // Convertir la diferencia a segundos, minutos y horas
        val seconds = diffInMillis / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        lblTiempo.text = "${hours}:${minutes % 60}:${seconds%60}"

    }

}
