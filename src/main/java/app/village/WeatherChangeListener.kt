package app.village

/**
 * Takes an untyped payload and passes it to updateRain as is, including null.
 */
internal class WeatherChangeListener internal constructor(private val receiver: VillageLifePart) :
    Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        receiver.updateRain(p1)
    }
}
