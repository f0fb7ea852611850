package singleton

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import consulta.ConsultaFireBase
import modelo.Rider
import utilerias.MyCallback

class RiderSingleton {

    companion object {



        var riderSingleton: RiderSingleton? = null


        @Volatile
        var mInstance: RiderSingleton? = null
        var rider: Rider? = null
        var riderActual: Rider? = null
        var estado= "soy vcacio"



        /**
         * Not synchronized: two threads arriving together can each create an instance and each
         * start obtenerRider.
         */
        fun obtenerInstancia(): RiderSingleton?{
            if (riderSingleton==null){
                  Log.e("solo_","una vez")
                riderSingleton = RiderSingleton()

                estado ="SOY WA UNA INSTANCIA"

                // Starts the Firebase lookup only on first creation; riderActual is still null until
                // its callback runs.
                obtenerRider()

            } else{
                Log.e("noesnull","wiiiiii")
                return riderSingleton
            }

        return riderSingleton
        }

        /**
         * Separate from obtenerInstancia: this keeps its own instance in mInstance, so the two methods never
         * return the same object.
         */
        fun get(): RiderSingleton? {

            // The second null check is required. Consider the following scenario:
            // If threre are threre threads, and while a thread say T1 is still energized with synchronized lock
            // and the second thread T2 has passed the first null check upon arrival at the function,
            // then the T3 come into the picture and didn't realize that there is a thread running inside function
            // then it will complete creating the singleton if the second null check is not there
            if(mInstance ==null) {
                synchronized(this) {
                    if(mInstance ==null) {
                        mInstance = RiderSingleton()
                    }
                }
            }
            return mInstance
        }

        fun obtenerRider (){
            val user = FirebaseAuth.getInstance().currentUser

            // With no signed-in user nothing is requested and riderActual keeps its old value.
            if (user != null){
                var consultaFirebase = ConsultaFireBase()
                var riderCallback: MyCallback =

                    object : MyCallback {
                        override fun onCallback(rider: Rider?) : Rider? {

                            // Stored in the shared companion, so every instance sees the latest
                            // rider.
                            riderActual = rider
                            return rider
                        }
                    }
                val uid = user.uid
                consultaFirebase.obtenerRider(riderCallback, uid)
            }
        }

        object SingletonObj

    }


    object SingletonObj

    /**
     * A plain private function named like the class, not a constructor; creating an instance never
     * calls it.
     */
    private fun RiderSingleton() {
        Log.e("RiderSingleton", "RiderSingleton")
    }

    fun obtenerEstado(): String{
        return estado

    }

    fun obtenerRiderActual(): Rider?{
        return riderActual
    }


}
