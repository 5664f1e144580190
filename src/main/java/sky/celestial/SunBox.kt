/*
 * Shows the sun sprite while the sky model's isNight() returns true, placing it at the model's sun
 * position and scaling it from the horizon offset. The crown is scaled from a latitude curve, and
 * both layers are tinted with the sun colour mixed toward the mist colour at the sun's height.
 * Model changes to colours, landscape or visibility invalidate the part, and onValidate reruns
 * updateSunBox.
 */
package sky.celestial

import landscape.sky.ClassicSky
import landscape.sky.Sky
import landscape.sky.SkyPart
import graphics.math.Vec2
import rs.core.event.DeltaEvent
import sky.ScaleCurve
import sky.SkyChanges
import sky.SkyModel
import color.AlphaColor
import color.ColorTransforms
import color.ColorUtils2
import kotlin.math.abs

class SunBox(sky: Sky) : SkyPart(sky) {
    private val sunLazy = lazy { createSun() }
    private val tmpRange = AlphaColor()
    private val scaleCurve = ScaleCurve()

    private fun createSun(): SunSprite {
        // Naming happens on the first getSun call, since the sprite is created lazily.
        name = "SunBox"
        val atlas = (sky as ClassicSky).atlas
        return SunSprite(atlas)
    }

    private fun updateSunBox() {
        val m = skyModel
        val isVisible = m.isNight()
        getSun().setVisible(isVisible)
        if (!isVisible) return
        val sunPos = m.fillSunPosition(Vec2())
        getSun().setX(sunPos.values[0])
        getSun().setY(sunPos.values[1])
        val sunRad = skyModel.getHorizonOffset()

        // A horizon offset of 33 gives scale 0.5, and changes of 0.01 or less are not applied.
        val sunScale = sunRad / 66
        if (abs(getSun().getScaleX() - sunScale) > 0.01) {
            getSun().setScaleX(sunScale)
            getSun().setScaleY(sunScale)
        }
        updateGlowScale()
        updateColors()
    }

    private fun updateGlowScale() {
        val lat = landscapeContext.momentModel.location.requireInfo().position.latitude
        // The curve value at the location's latitude is scaled by 0.6, then doubled for the crown.
        // A curve value of 1 gives a crown scale of 1.2.
        val scaler = (scaleCurve.valueAt(lat.toFloat()) as Float) * 0.6f
        val crown = getSun().getCrown()
        crown.setScaleX(1f * scaler * 2)
        crown.setScaleY(1f * scaler * 2)
    }

    private fun updateColors() {
        val c = skyModel.getSunColor()
        val sp = skyModel.fillSunPosition(Vec2())
        val range = skyModel.getMistCover().alphaColorAtRatio(sp.values[1], tmpRange)
        // Zero (or no) mist alpha means no blend colour. Otherwise the sun colour is mixed toward
        // the mist colour by the mist alpha.
        val blend = if (range == null || range.alpha == 0f) c else ColorUtils2.blend(c, range.alpha, range.color)
        val st = stage ?: throw IllegalStateException("Required value was null.")
        val ct = st.colorTransform
        ColorTransforms.tint(checkNotNull(ct), blend)
        getSun().getBack().setColorTransform(ct)
        getSun().getCrown().setColorTransform(ct)
        // The back's alpha is whiteAlpha times 0.8 plus 0.1, so whiteAlpha 0.5 gives 0.5; the
        // crown uses whiteAlpha directly.
        getSun().getBack().setAlpha(skyModel.getWhiteAlpha() * 0.8f + 0.1f)
        getSun().getCrown().setAlpha(skyModel.getWhiteAlpha())


    }

    override fun onModelChanged(e: DeltaEvent) {
        val d = e.delta as SkyChanges
        if (!d.colorsChanged && d.landscapeDelta == null && !d.visibilityChanged) return
        invalidate()
    }

    protected override fun onOnStageChanged(isOnStage: Boolean) {
        if (!isOnStage) return
        // The parent check keeps repeated stage entries from adding the sun again.
        if (getSun().parent == null) addChild(getSun())
        invalidate()
    }

    override fun onValidate() {
        updateSunBox()
    }

    fun getSun(): SunSprite {
        return sunLazy.value
    }
}
