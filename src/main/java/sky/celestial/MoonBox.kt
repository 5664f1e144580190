/*
 * Positions, scales, rotates and tints the moon sprite from the sky model and the weather model's
 * sun and moon state. Model changes that touch colours or the landscape invalidate the part, and
 * onValidate reruns updateMoon. The sprite is created lazily on the first getMoon call and added
 * as a child when the part comes on stage.
 */
package sky.celestial

import app.location2.LocationInfo
import landscape.sky.ClassicSky
import landscape.sky.SkyPart
import rs.core.event.DeltaEvent
import sky.SkyChanges
import color.AlphaColor
import color.ColorUtils2
import color.ColorTransforms
import graphics.math.Vec2
import kotlin.math.PI
import kotlin.math.abs

/**
 * Manages moon tilt, size, position as well as visibility
 */
class MoonBox(sky: ClassicSky) : SkyPart(sky) {
    private val moonLazy = lazy { createMoonSprite() }
    private val tmpRange = AlphaColor()
    private var moonAlpha = 0f

    init {
        name = "moonBox"
    }

    private fun createMoonSprite(): MoonSprite {
        val atlas = (sky as ClassicSky).atlas

        val moon = MoonSprite(atlas)

        return moon
    }

    fun getMoon(): MoonSprite {
        return moonLazy.value
    }

    /**
     * Maps the sky colour's alpha at the moon's height to moon opacity: below 0.05 gives 1, 0.6 or
     * more gives 0, and between them it falls linearly. For example 0.325 gives 1 - 0.275 / 0.55 =
     * 0.5.
     */
    private fun computeAlpha(): Float {
        val moonPos = skyModel.getMoonElevation()
        val moonYPos = skyModel.elevationToY(moonPos.toDouble())
        val c = skyModel.getColor(moonYPos, tmpRange)
        val a = c.alpha
        return when {
            a < 0.05f -> 1f
            a >= 0.6f -> 0f
            else -> 1f - (a - 0.05f) / 0.55f
        }
    }

    private fun updateMoon() {
        val isPolarNight = skyModel.isPolarDay()
        // The moon is hidden whenever skyModel.isPolarDay() returns true.
        if (isPolarNight) {
            getMoon().setVisible(false)
            return
        }

        moonAlpha = computeAlpha()
        val visible = moonAlpha > 0f
        getMoon().setVisible(visible)
        if (!visible) return

        val moonPos = Vec2()
        skyModel.fillMoonPosition(moonPos)
        getMoon().setX(moonPos.values[0])
        getMoon().setY(moonPos.values[1])

        val radius = skyModel.getGlowRadius()
        // The glow radius is divided by 64, so a radius of 32 gives scale 0.5.
        val moonScale = radius / 64f

        // The scale is rewritten only when it differs from the current one by more than 0.005.
        if (abs(getMoon().getScaleX() - moonScale) > 0.005) {
            getMoon().setScaleX(moonScale)
            getMoon().setScaleY(moonScale)
        }
        getMoon().setColor(skyModel.getColorAtRatio(skyModel.elevationToY(skyModel.getMoonElevation().toDouble())))
        getMoon().updateFrame(landscapeContext.getWeatherModel().sunMoonState.phase.toFloat())
        //
        // determine moon orientation in the Southern Hemisphere
        //
        val info: LocationInfo = skyModel.location.location.getInfo() ?: throw IllegalStateException("Required value was null.")
        val isSouthern = info.position.latitude < 0
        // Converts the moon elevation into a shadow angle. An elevation of 30 gives -120 degrees,
        // about -2.094 radians after the conversion below.
        val angleDegrees = (-landscapeContext.getWeatherModel().sunMoonState.moon.elevation - 90).toFloat()
        // The whole sprite is turned by pi for latitudes below zero.
        getMoon().setRotation(if (isSouthern) PI.toFloat() else 0f)
        getMoon().setShadowRotation((angleDegrees * PI / 180f).toFloat())

        val mc = skyModel.getMistCover().alphaColorAtRatio(getMoon().getY(), tmpRange)
        val clr = 0xFFFFFF
        var blend = clr
        // With no mist at the moon's height, the moon stays white.
        if (mc != null && mc.alpha > 0) {
            blend = ColorUtils2.blend(clr, mc.alpha, mc.color)
        }
        val st = stage ?: throw IllegalStateException("Required value was null.")
        val ct = st.colorTransform
        // Throws if the part is off stage. The stage's colorTransform is filled with the blended
        // colour at moonAlpha and set on the moon body.
        ColorTransforms.tint(checkNotNull(ct), blend, this.moonAlpha)
        getMoon().getBody().setColorTransform(ct)

    }

    override fun onModelChanged(e: DeltaEvent) {
        val d = e.delta as SkyChanges
        // Sky changes that touch neither colours nor the landscape do not invalidate the moon.
        if (!d.colorsChanged && d.landscapeDelta == null) return
        invalidate()
    }

    protected override fun onOnStageChanged(isOnStage: Boolean) {
        if (!isOnStage) return
        addChild(getMoon())
        invalidate()
    }

    override fun onValidate() {
        updateMoon()
    }

    companion object
}
