/*
 * Landscape part that owns a LampController for its display object. It creates the controller on
 * shallow attach, passes it the scene light color on every light update and pseudoZ change, and
 * disposes it on detach. Settings made before attach are kept in fields and copied to the
 * controller when it is created.
 */
package lighting

import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape2.LandscapePart
import color.ColorTransforms

class LampComponent(name: String) : LandscapePart(name) {
    private var lamp: LampController? = null

    private var color: FloatArray = ColorTransforms.createArray()

    /**
     * The sentinels -1 and NaN leave the controller's own defaults in place; see onAttachShallow.
     */
    var baseSpeedOverride = -1
    var minAlpha = Float.NaN
    var speed = Float.NaN
    private var intensity = 1f
    private var glowAmount = 1f
    private var style = 1

    init {
        // Set through super so that the override below, and its updateLamp call, is skipped during
        // construction.
        super.pseudoZ = 1000f
    }

    override var pseudoZ: Float
        get() = super.pseudoZ
        set(value) {
            super.pseudoZ = value
            updateLamp()
        }

    private fun updateLamp() {
        val ctx = lamp ?: return
        LandscapeContext.applyLight(context2, color, pseudoZ, "light")
        // The light-on flag becomes the controller's highlighted state, so the garlands show only
        // while the scene light is on.
        val close = context2.lightModel.isLightOn()
        ctx.setColorTransform(color, close)
    }

    override fun onDetach() {
        lamp?.dispose()
        lamp = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) {
            updateLamp()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        lamp?.setActive(visible)
    }


    fun setGlowAmount(glowAmount: Float) {
        // Once a controller exists the value goes straight to it and the stored field is left
        // unchanged.
        val lampController = lamp
        if (lampController != null) lampController.glowAmount = glowAmount
        else this.glowAmount = glowAmount
    }

    fun setLampStyle(style: Int) {
        val lampController = lamp
        if (lampController != null) lampController.setStyle(style)
        else this.style = style
    }

    override fun onAttachShallow() {
        // Without a display object no controller is made, and updateLamp and onVisibleChanged then
        // do nothing.
        if (dob == null) return
        val lamp = LampController(
            parent = container,
            ticker = context2.timeline.ticker,
        )
        // The model is set before updateLamp, because the controller's refreshState, reached
        // through setColorTransform, requires a model.
        lamp.setModel(context2.winterDecorations)
        lamp.setActive(isLandscapePlaying())
        lamp.setIntensity(intensity)
        lamp.glowAmount = glowAmount
        lamp.setStyle(style)
        if (baseSpeedOverride != -1) lamp.baseSpeed = baseSpeedOverride.toFloat()
        if (!minAlpha.isNaN()) lamp.minAlpha = minAlpha
        if (!speed.isNaN()) lamp.speed = speed
        this.lamp = lamp
        updateLamp()
    }
}
