/*
 * Plays one looping cricket sound, registered with the context for mute and dispose, and switches
 * it on or off on each update from the context's fields. It plays only outside the winter or naked
 * season, not at night, with no rain or snow, under an open sky, and with the temperature in
 * rainLevel above 5 or unknown. Its volume is the curve's value for windSpeed scaled by 0.08.
 */
package yo.lib.mp.gl.sound

import app.task.Sound
import app.weather2.WeatherState

class CricketsSoundPlayer(c: SoundContext) : SoundPlayer(c) {
    private val player: Sound = Sound.create(soundContext.soundManager, "core/crickets_loop_1")

    init {
        player.setLooping(true)
        soundContext.addPlayer(player)
    }

    fun update() {
        val intensity: Float
        val context: SoundContext = soundContext
        // Throws unless readLandscapeState has filled weather.
        val weather: WeatherState = checkNotNull(context.weather)
        if (!context.isWinterOrNaked() && !context.isNight && context.precipitationType == null
            && !weather.sky.isOvercast && (context.rainLevel.isNaN() || context.rainLevel > 5.0f)
        ) {
            intensity = SoundVolumeCurve.getVolume(context.windSpeed)
        } else {
            intensity = Float.NaN
        }
        val instance = player
        // A NaN from the curve also stops the loop.
        val z = !intensity.isNaN()
        instance.setPlay(z)
        if (z) {
            instance.setVolume(intensity * 0.08f)
        }
    }
}
