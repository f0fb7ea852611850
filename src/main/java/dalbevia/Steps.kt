package dalbevia

/**
 * One step of a leg; only its encoded path is kept.
 */
class Steps {
    /**
     * Encoded path of this step; the steps' paths joined in order make the leg's route.
     */
    var polyline: PolyLine = PolyLine()
}
