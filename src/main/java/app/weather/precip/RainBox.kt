/*
 * Drives the rain layer of a landscape and creates a RainSheet on first activation. On weather or
 * air updates it shows or hides the sheet by precipitation type, passes wind speed and density to
 * it, and sets its alpha from wind and intensity. It also plays one rain sound whose volume
 * follows intensity. The sheet field stays uninitialized until onActiveChanged(true), so event
 * handlers check isInitialized before touching it. Pausing the sound is recomputed from play state
 * and the current intensity name.
 */
package app.weather.precip

import app.water2.WaterLayer
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import app.analytics.Logger
import landscape.YoStage
import app.task.SoundInstance
import app.task.SoundPool2
import app.weather2.LineStyles
import landscape2.LandscapeListenerTask
import rs.core.event.DeltaEvent
import rs.core.severe
import kotlin.math.max
import kotlin.math.min

class RainBox (context: LandscapeContext) : LandscapeListenerTask(context) {
    lateinit var sheet: WeatherSheet
    private var rainSound: SoundInstance? = null
    /**
     * Holds the last intensity passed to updateSound; null means no rain and keeps the sound
     * paused.
     */
    private var intensityName: String?=null
    private val windCurve = WindCurve()

    init {
        name = "rainBox"
    }

    private fun applyIntensityAlpha() {
        val windNorm = WaterLayer.normalize(landscapeContext.windSpeed())
        // Wind speed is normalized by WaterLayer and mapped through the curve, and the result
        // scales the sheet alpha.
        val windFactor = windCurve.evaluate(windNorm) as Float
        val precip = landscapeContext.weather.sky.precipitation
        var intensity = precip.intensity
        if (intensity == null) {
            severe("RainBox, intensity = null, skipped")
            return
        }

        // An intensity missing from LineStyles is logged and replaced with regular, which must
        // exist or the lookup below throws.
        val lineStyle = LineStyles.strokeStyles.get(intensity)
        if (lineStyle == null) {
            Logger.putString("intensity", intensity)
            Logger.logException(IllegalStateException("Unexpected rain intensity"))
            intensity = "regular"
        }
        val density = LineStyles.strokeStyles.get(intensity)
            ?: throw IllegalStateException("Required value was null.".toString())
        val weatherAlpha = density.alpha
        // For example, a wind factor of 0.5 and a style alpha of 0.8 give a sheet alpha of 0.4.
        val alpha = windFactor * weatherAlpha
        sheet.alpha = alpha
    }

    private fun refreshVisibility() {
        val precipitation = landscapeContext.weather.sky.precipitation
        // Mixed snow and rain also shows the sheet; otherwise the sound is silenced by passing a
        // null intensity.
        val isRain = precipitation.isRain() || precipitation.isSnowAndRain()
        sheet.isVisible = isRain
        if (!isRain) {
            updateSound(null)
            return
        }

        // rain angle
        val precipitationIntensity = precipitation.intensity
        val density = precipitation.effectiveDensity
        var windSpeed = landscapeContext.windSpeed

        // An unknown wind speed falls back to 5, the same value the sheet starts with.
        if (windSpeed.isNaN()) {
            severe("RainBox.findRainAngle(), wind speed is unknown.")
            windSpeed = 5f
        }
        sheet.windSpeed = windSpeed
        sheet.intensity = density

        updateSound(precipitationIntensity)
        applyIntensityAlpha()
    }

    /**
     * Returns early when the intensity is unchanged, so repeated weather events don't reset the
     * sound; the sound object is created once and reused.
     */
    private fun updateSound(intensity: String?) {
        if (intensityName == intensity)
            return
        intensityName = intensity

        if (intensity == null) {
            updateSoundMute()
            return
        }

        var snd = rainSound
        if (snd == null) {
            snd = SoundPool2.createSound(soundManager, "core/rain_universal.ogg")
            snd.title = "rain@" + stage?.name
            rainSound = snd
        }

        // light gives 0.2, regular 0.6 and any other name 1, and the clamp keeps the result
        // between 0 and 1.
        val volume = if (intensity == "light") 0.2f else 1f
        snd.setVolume2(min(1f, max(0f, if (intensity == "regular") 0.6f else volume)))
        snd.pan = 0f
        snd.playbackId = -1
        snd.paused = !(isPlay())
        snd.onStopped()

        updateSoundMute()
    }

    private fun updateSoundMute() {
        // The sound plays only when the box is playing and an intensity is known.
        val play = isPlay() && (intensityName != null)
        rainSound?.paused = !play
    }

    override fun onLandscapeEvent(e: DeltaEvent) {
        val d = e.delta as UpdateDelta
        // Refresh waits until the sheet exists; onActiveChanged refreshes it right after creating
        // it.
        if((d.weatherChanged || d.airChanged) && this::sheet.isInitialized) {
            refreshVisibility()
        }
        if(!this::sheet.isInitialized) return

        // refresh alpha while the sheet is visible
        if(d.weatherChanged && sheet.isVisible) {
            applyIntensityAlpha()
        }
    }

    override fun doDispose() {
        rainSound?.dispose()
        if(this::sheet.isInitialized && !sheet.isDisposed) {
            sheet.dispose()
        }
        super.doDispose()
    }

    /**
     * Reads sheet directly, so onActiveChanged(true) must have run before the first play change.
     */
    override fun doPlayChange(value: Boolean) {
        sheet.isPlay = value
        updateSoundMute()
    }

    override fun onActiveChanged(value: Boolean) {
        if(!value) {
            if(this::sheet.isInitialized) sheet.isEnabled = false
            return
        }

        // On first activation the sheet is built from the rain texture, added hidden and given
        // this box's play state.
        if (!this::sheet.isInitialized) {
            sheet = RainSheet(YoStage.instance.textureRepo.rainTextureTask.requireTexture());
            addChild(sheet)
            sheet.isVisible = false
            sheet.setEnabled(isEnabled)
            sheet.windSpeed = 5f
            sheet.isPlay = isPlay()
        }

        refreshVisibility()
        sheet.setEnabled(true)
    }

    /**
     * Sizes the sheet to the box and centers it, so its geometry, which is sized to the diagonal,
     * still covers the box when rotated.
     */
    override fun onValidate() {
        sheet.setScreenSize(width.toInt(), height.toInt())
        sheet.x = width / 2f
        sheet.y = height / 2f
    }
}
