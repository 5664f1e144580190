/*
 * Shows a snow particle sheet over the landscape while the weather has snow, snow with rain, or
 * hail. The sheet is created the first time the view becomes active. Each weather change then sets
 * its visibility, density scale, mode and wind, while light-only changes just recolor the
 * particles from the air color transform. On validation the sheet is centered and given the view's
 * diagonal.
 */
package app.weather.precip

import app.analytics.Logger
import color.ColorTransforms
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape.YoStage
import landscape2.LandscapeListenerTask
import rs.core.event.DeltaEvent
import rs.core.severe
import app.weather2.LineStyles

class SnowView(landscapeContext: LandscapeContext) : LandscapeListenerTask(landscapeContext) {
    private lateinit var sheet: ParticleSheet
    private val airVector = ColorTransforms.create()

    /**
     * Falls back to 5 when the landscape reports a NaN wind speed, logging a severe message.
     */
    private fun findWindSpeed(): Float {
        var speed = landscapeContext.windSpeed
        if (speed.isNaN()) {
            severe("SnowView.findSnowWindSpeed(), wind speed is unknown.")
            speed = 5f
        }
        return speed
    }

    private fun applyWind() {
        landscapeContext.fillColorTransform(airVector, 0f, "air_snow")
        // only RGB is copied, the sheet keeps its alpha
        val color = sheet.particleColor
        color[0] = airVector[0]
        color[1] = airVector[1]
        color[2] = airVector[2]
    }

    private fun updateSnow() {
        val mom = landscapeContext.momentModel.momentWeather
        val precipitation = mom.sky.precipitation
        val snow = precipitation.isSnow() || precipitation.isSnowAndRain() || precipitation.isHail
        sheet.isVisible = snow
        if (!snow) return
        var intensity = precipitation.intensity
        if (intensity == null) {
            severe("Snow intensity is missing")
            intensity = "regular"
        }
        if (intensity == "unknown") {
            intensity = "regular"
        }
        // A null or "unknown" intensity is treated as "regular". An intensity absent from
        // LineStyles.sizeScales is logged and looked up again as "regular", and this throws only
        // if that second lookup also fails.
        val intensityLevel =
            LineStyles.sizeScales[intensity] ?: run {
                Logger.logException(IllegalStateException("Unexpected intensity, intensity=${intensity}"))
                intensity = "regular"
                LineStyles.sizeScales[intensity]
            } ?: throw IllegalStateException("Required value was null.")
        // A NaN size scale falls back to a density of 0.5.
        if (intensityLevel.isNaN()) {
            severe("SnowBox.update(), invalid intensity. intensity = \"$intensity\"")
            sheet.scale = 0.5f
        } else {
            sheet.scale = intensityLevel
        }
        sheet.intensity = precipitation.mode
        val windSpeed = findWindSpeed()
        sheet.windSpeed = windSpeed
        applyWind()
    }

    override fun onLandscapeEvent(e: DeltaEvent) {
        val delta = e.delta as UpdateDelta
        // Weather changes rerun the full update; light-only changes just recolor.
        if (delta.allChanged || delta.weatherChanged) {
            updateSnow()
        } else if (delta.lightChanged) {
            applyWind()
        }
    }

    override fun doDispose() {
        // The sheet exists only after the first activation, so disposal checks initialization
        // first.
        if (::sheet.isInitialized) {
            if (!sheet.isDisposed) {
                sheet.dispose()
            }
        }
        super.doDispose()
    }

    protected override fun doPlayChange(value: Boolean) {
        sheet.isPlay = value
    }

    protected override fun onActiveChanged(value: Boolean) {
        if (!value) {
            sheet.isEnabled = false
            return
        }
        if (!::sheet.isInitialized) {
            // The sheet starts hidden and copies the view's enabled and play state; the updateSnow
            // call below then decides its visibility.
            sheet = SnowSheet(YoStage.instance.textureRepo.snowTextureTask.requireTexture())
            sheet.isVisible = false
            sheet.isEnabled = isEnabled
            sheet.isPlay = isPlay()
            addChild(sheet)
        }
        updateSnow()
        sheet.isEnabled = true
    }

    override fun onValidate() {
        // Requires the sheet to exist, which means the view must have been activated before it is
        // validated.
        sheet.updateDiagonal(width.toInt(), height.toInt())
        sheet.x = width / 2
        sheet.y = height / 2
    }
}
