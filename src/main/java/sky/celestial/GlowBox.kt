/*
 * Draws one glow texture over the landscape at the scene's glow position, sized and tinted from
 * sun elevation, light level, occlusion, cloud cover and haze colour. Entering the stage
 * subscribes a listener to the scene's event dispatcher so every DeltaEvent reruns updateGlow, and
 * leaving the stage unsubscribes it. updateGlow converts the glow position to global coordinates
 * to query occlusion, then back to local coordinates to place the sprite.
 */
package sky.celestial

import landscape2.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
import sky.AlphaCurve
import sky.SizeCurve
import color.ColorTransform
import color.ColorConverter
import color.ColorTransforms
import util.Interpolation
import util.MathUtil
import graphics.math.Vec2

/**
 * Sky glow.
 */
class GlowBox(private val landscapeView: LandscapeView) : DisplayObjectContainer() {
    private var glow: TextureDisplayObject
    private val tmpColor = ColorTransform()

    private val alphaCurve = AlphaCurve()
    private val sizeCurve = SizeCurve()
    /**
     * Kept in a field so that doStageRemoved can remove the same instance that doStageAdded
     * registered.
     */
    private val listener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            updateGlow()
        }
    }

    init {
        val g = landscapeView.getTimeline().dataContainer.context
        val stage2 = g.getStage2()
        val glowTextureAtlasRegion = stage2.findRegion("glow")

        glow = TextureDisplayObject(glowTextureAtlasRegion)
        // Centering the pivot makes the x and y set in updateGlow the middle of the glow, and lets
        // scaling grow it around that point.
        glow.setPivotX(glow.width / 2)
        glow.setPivotY(glow.height / 2)
        glow.setVisible(false)
        addChild(glow)
    }

    /**
     * Maps occlusion to a factor: above 0.7 gives 1, otherwise occ / 0.7, and any nonzero result
     * under 0.4 is raised to 0.4. For example 0.21 gives 0.3, raised to 0.4; 0.35 gives 0.5; 0
     * stays 0.
     */
    private fun computeGlowFactor(occ: Float): Float {
        val min = 0.4f
        return occ.let { if (it > 0.7) 1.0f else it / 0.7f }.let { if (it != 0f && it < 0.4) min else it }.toFloat()
    }

    private fun updateGlow() {
        // Throws if the box is not on a stage, because the stage's colorTransform is filled and
        // applied at the end.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val context = landscapeView.getContext2()
        val sc = landscapeView.getScene()
        val isNight = sc.isNight()


        // Evaluates to true only when the scene is night and the landscape view is centered.
        val isGlowVisible = if (isNight) landscapeView.isCentered() else isNight
        if (!isGlowVisible) {
            glow.setVisible(false)
            return
        }

        val onScreenPos = Vec2()
        sc.fillGlowPosition(onScreenPos)
        // Occlusion is queried in global coordinates, so the position is converted here and
        // converted back before placing the glow.
        landscapeView.contentContainer.localToGlobal(onScreenPos, onScreenPos)

        val sunRadius = sc.getHorizonOffset() * sc.getLightLevel()

        // The probe distance is half of horizon offset times light level, converted from local to
        // global units.
        val distance = distanceLocalToGlobal(sunRadius / 2)
        val occluded = landscapeView.computeOcclusion(onScreenPos.values[0], onScreenPos.values[1], distance)
        val intensity = occluded * sc.getIntensity()

        val c = if (intensity > 0) true else false

        landscapeView.contentContainer.globalToLocal(onScreenPos, onScreenPos)
        val sx = onScreenPos.values[0]
        val sy = onScreenPos.values[1]


        val addralpha = context.timeline.cover.getValue()
        // The glow shows only when cover is not exactly 1 and occluded intensity is positive.
        val alpha = if (addralpha != 1f) c else false
        glow.setVisible(alpha)
        if (!alpha) return
        val elevation = sc.getSunElevation()
        val glowFactor = computeGlowFactor(intensity)
        val col = context.haze.getColorAt(4500f)
        // The top byte of the haze colour at 4500 drives opac; when that byte is 0, opac stays 1.
        val redColor = (col shr 24) and 0x000000FF
        val opac = if (redColor.toFloat() > 0) Interpolation.interpolate(redColor.toFloat(), 180f, 255f, 1f, 0f) else 1f
        val coverFactor = addralpha * 2
        // Cover is doubled before use, so a cover of 0.5 already gives coverFactor 1.
        val glow_alpha = (alphaCurve.valueAt(elevation) as Float) * 0.8f * glowFactor * opac * (1 - MathUtil.interpolate(1f, coverFactor)) * (sc.getWhiteAlpha() * 0.9f + 0.1f)

        val size = sizeCurve.valueAt(elevation) as Float
        // Both axes use light level times the curve size times 15; light level 1 with size 0.2
        // gives scale 3.
        glow.setScaleX(sc.getLightLevel() * size * 15)
        glow.setScaleY(size * sc.getLightLevel() * 15)
        glow.setX(sx)
        glow.setY(sy)

        val s = sc.getSunColor()
        ColorConverter.fill(s, tmpColor)
        // For example cover 0.25 gives coverFactor 0.5, halving the sun colour's alpha.
        tmpColor.alpha *= 1 - coverFactor
        val b = ColorConverter.toRgb(tmpColor)
        val ct = stage.colorTransform
        ColorTransforms.apply(ct, b, col, glow_alpha)
        glow.setColorTransform(ct)
    }


    /**
     * Registers before the first update so later scene events keep the glow in sync.
     */
    protected override fun doStageAdded() {
        landscapeView.getScene().eventDispatcher.addListener(listener)
        updateGlow()
    }

    protected override fun doStageRemoved() {
        landscapeView.getScene().eventDispatcher.removeListener(listener)
    }

    private var enabled = true
    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    /**
     * The last requested value is kept in enabled, and a repeated call with the same value does
     * not reach the base class.
     */
    override fun setVisible(v: Boolean) {
        if (enabled == v) return
        enabled = v
        super.setVisible(v)
    }
}
