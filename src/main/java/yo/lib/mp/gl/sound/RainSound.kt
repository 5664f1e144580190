package yo.lib.mp.gl.sound

/**
 * The rain among a landscape's sounds. The rain loop itself (core/rain_universal.ogg) is played by
 * the RainBox that every landscape's PrecipBox holds, so this player joins that loop instead of
 * playing a second copy: it follows the same precipitation and keeps the volume the loop plays at
 * ([volume]: 0.2 light, 0.6 regular, 1 heavier; NaN while it does not rain).
 */
class RainSound(soundContext: SoundContext) : SoundPlayer(soundContext) {
    var volume = Float.NaN
        private set

    val isRaining: Boolean
        get() = !volume.isNaN()

    fun update() {
        val precipitation = soundContext.getLandscapeContext().weather.sky.precipitation
        // Mixed snow and rain rains too, as the rain sheet shows it.
        val isRain = precipitation.isRain() || precipitation.isSnowAndRain()
        val intensity = precipitation.intensity
        volume = if (!isRain || intensity == null) {
            Float.NaN
        } else when (intensity) {
            "light" -> 0.2f
            "regular" -> 0.6f
            else -> 1f
        }
    }
}
