package weather

/** Whether the weather services log their work (the Host turns it on when logging is enabled). */
object WeatherManager {
    @JvmField
    var isDebug = false
}
