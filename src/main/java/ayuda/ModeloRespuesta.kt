/*
 * Holds one answer entry with a name and a descripcion, made Parcelable so it can be a child of an
 * ExpandableGroup.
 */
package ayuda

import android.os.Parcel
import android.os.Parcelable

class ModeloRespuesta (var name:String?, var descripcion:String?):Parcelable{

   /**
    * Reads the fields in the same order writeToParcel writes them; changing one order without the
    * other would swap the values.
    */
   constructor(parcel: Parcel) : this(null, null) {
      name = parcel.readString()
      descripcion = parcel.readString()
   }

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(name)
      parcel.writeString(descripcion)
   }

   override fun describeContents(): Int {
      return 0
   }

   companion object CREATOR : Parcelable.Creator<ModeloRespuesta> {
      override fun createFromParcel(parcel: Parcel): ModeloRespuesta {
         return ModeloRespuesta(parcel)
      }

      override fun newArray(size: Int): Array<ModeloRespuesta?> {
         return arrayOfNulls(size)
      }
   }
}
