package app.astro

/**
 * Sun elevations (degrees) that bound the twilight phases, by name. The rise/set and twilight
 * limits are the ones [TwilightRange] crosses; "sunsetWatchingStart" is the top of the golden
 * hour, when the low sun starts to colour the sky (6 degrees above the horizon).
 */
class TwilightSettings private constructor(private val values: Map<String, Float>) {

    fun getValue(name: String): Float {
        return values[name] ?: throw IllegalArgumentException("unknown twilight setting $name")
    }

    companion object {
        private val config = TwilightSettings(
            mapOf(
                "sunRiseSet" to TwilightRange.elevationOf("sunRiseSet").toFloat(),
                "civilianTwilight" to TwilightRange.elevationOf("civilianTwilight").toFloat(),
                "humanDark" to TwilightRange.elevationOf("humanDark").toFloat(),
                "sunsetWatchingStart" to 6f
            )
        )

        fun config(): TwilightSettings = config
    }
}
