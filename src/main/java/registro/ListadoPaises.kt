package registro

import mx.valrofen.appzounyrider.R

/**
 * Countries offered in the dial-code picker of EnviarNumCelular, Mexico first. Only the Mexican
 * flag exists among the drawables, so every country shows it.
 */
object ListadoPaises {
    // An ArrayList, because AdapterBusqueda casts its filter results to ArrayList.
    val COUNTRIES: ArrayList<Country> = arrayListOf(
            Country("MX", "México", "+52", R.drawable.flag_mx),
            Country("AR", "Argentina", "+54", R.drawable.flag_mx),
            Country("BO", "Bolivia", "+591", R.drawable.flag_mx),
            Country("BR", "Brasil", "+55", R.drawable.flag_mx),
            Country("CL", "Chile", "+56", R.drawable.flag_mx),
            Country("CO", "Colombia", "+57", R.drawable.flag_mx),
            Country("CR", "Costa Rica", "+506", R.drawable.flag_mx),
            Country("CU", "Cuba", "+53", R.drawable.flag_mx),
            Country("EC", "Ecuador", "+593", R.drawable.flag_mx),
            Country("SV", "El Salvador", "+503", R.drawable.flag_mx),
            Country("GT", "Guatemala", "+502", R.drawable.flag_mx),
            Country("HN", "Honduras", "+504", R.drawable.flag_mx),
            Country("NI", "Nicaragua", "+505", R.drawable.flag_mx),
            Country("PA", "Panamá", "+507", R.drawable.flag_mx),
            Country("PY", "Paraguay", "+595", R.drawable.flag_mx),
            Country("PE", "Perú", "+51", R.drawable.flag_mx),
            Country("PR", "Puerto Rico", "+1", R.drawable.flag_mx),
            Country("DO", "República Dominicana", "+1", R.drawable.flag_mx),
            Country("UY", "Uruguay", "+598", R.drawable.flag_mx),
            Country("VE", "Venezuela", "+58", R.drawable.flag_mx),
            Country("US", "Estados Unidos", "+1", R.drawable.flag_mx),
            Country("CA", "Canadá", "+1", R.drawable.flag_mx),
            Country("ES", "España", "+34", R.drawable.flag_mx)
    )
}
