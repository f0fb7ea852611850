/*
 * Card detail shown in a child row. The full constructor fills every field except name. The parcel
 * round trip carries only name, so an instance rebuilt from a Parcel keeps its default values and
 * its lateinit fields remain unset.
 */
package garveria.expande_tarjeta

import android.os.Parcel
import android.os.Parcelable

/**
 * Card details for a child row; documentID and tokenBeldalia are lateinit and set only by the full
 * constructor.
 */
class DetalleTarjeta : Parcelable {
    var name: String? = null

    lateinit var documentID: String


    var descripcion: String? = null


    var banco: String? = null

    var fechaVencimiento: String? = null

    lateinit var tokenBeldalia: String

    var predeterminada: Boolean = false

    /**
     * Reads only name, in the same order that writeToParcel writes it.
     */
    constructor(parcel: Parcel) {
        name = parcel.readString()

    }


    /**
     * This constructor leaves name null.
     */
    constructor(
        documentID: String,
        descripcion: String?,
        banco: String?,
        fechaVencimiento: String,
        tokenBeldalia: String,
        predeterminada: Boolean
    ) {
        this.documentID = documentID
        this.descripcion = descripcion
        this.banco = banco
        this.fechaVencimiento = fechaVencimiento
        this.tokenBeldalia = tokenBeldalia
        this.predeterminada = predeterminada
    }

    /**
     * Writes name only, and createFromParcel must read back in this same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)


    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<DetalleTarjeta> {
        override fun createFromParcel(parcel: Parcel): DetalleTarjeta {
            return DetalleTarjeta(parcel)
        }

        override fun newArray(size: Int): Array<DetalleTarjeta?> {
            return arrayOfNulls(size)
        }
    }
}
