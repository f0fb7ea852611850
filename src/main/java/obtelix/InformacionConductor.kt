/*
 * Fills a driver panel with the driver's name and profile photo, using drawable pic when
 * foto_perfil is null.
 */
package obtelix

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import modelo.Driver

import mx.valrofen.appzounyrider.R

class InformacionConductor {

    fun colocarInformacionConductor(relativeDatosConductor: RelativeLayout, driver: Driver) {
        // Both views are looked up inside relativeDatosConductor, so that layout must contain
        // these ids.
        val imgConductor = relativeDatosConductor.findViewById<ImageView>(R.id.imgConductor)
        val lblNombreConductor = relativeDatosConductor.findViewById<TextView>(R.id.lblNombreConductor)
        lblNombreConductor.text = driver.nombre
        if (driver.foto_perfil != null)
            Picasso.get().load(driver.foto_perfil!!).into(imgConductor)
        else
            Picasso.get().load(R.drawable.pic).into(imgConductor)
    }

}
