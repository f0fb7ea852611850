package modelo

/**
 * Every field starts at zero and has a private setter, so values here only come from code that
 * fills this object, never from callers.
 */
class Configuracion {
    /// Segundos de espera para la busqueda
    /// de los posibles conductores
    var segundosEsperaViaje = 0
        private set

    /// Segundos entre cada busqueda
    var segundosBusquedaConductor = 0.0
        private set

    /// Rango inicial de busqueda para los conductores
    var rangoBusqueda = 0.0
        private set

    /// Incremento durante la busqueda de conductores
    var incrementoBusqueda = 0.0
        private set

    /// Por defecto
    ///
    /// 500 metros
    /// 
    /// Radio al que deben estar los conductores para poder aceptar los viajes
    val radioFinalizacion = 500
}
