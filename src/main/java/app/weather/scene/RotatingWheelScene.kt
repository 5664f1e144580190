/*
 * Scene part that adds a seasonal ground child and spins its "wheel" child from a stage ticker
 * listener. That listener is registered on attach and removed on detach. wheelAngle and the
 * wheel's color transform are recomputed on attach and on full, layout or weather updates.
 */
package app.weather.scene

import app.landscape.items.SeasonalGroundPart
import color.ColorTransforms
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Turns the "wheel" child on every tick, at a speed taken from the landscape context.
 */
class RotatingWheelScene(name: String, pseudoZ: Float) : LandscapePart(name) {
    /**
     * Reused buffer that starts as identity and is refilled in place by fillLight for this part's
     * depth.
     */
    private val wheelPos: FloatArray = ColorTransforms.identity()
    private var wheelAngle = 0f
    private lateinit var wheel: DisplayObject

    init {
        setPseudoZ(pseudoZ)

        val seasonalGroundPart = SeasonalGroundPart("house", pseudoZ)
        this.addChild2(seasonalGroundPart)
    }

    private val wheelListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            this.rotateWheel((event as Number).toLong())
        }

        fun rotateWheel(deltaTime: Long) {
            // Converts the ticker's last frame time from milliseconds to seconds. For example, 16
            // ms gives 0.016.
            val wheelSpeed = context2.stage.ticker.deltaMs / 1000f
            // Example: a windSpeed of 3 gives wheelAngle = 9π/180 ≈ 0.157, so the wheel turns
            // about 0.0025 radians on a 16 ms tick.
            val angleStep = wheelAngle * wheelSpeed
            wheel.rotation += angleStep
        }
    }

    /**
     * Angle step grows with the square of the speed and keeps its sign.
     */
    private fun updateAngle() {
        val wheelDirection = context2.windSpeed()
        wheelAngle = (wheelDirection * wheelDirection * Math.PI / 180).toFloat()
        if (wheelDirection < 0) {
            wheelAngle = -wheelAngle
        }
        updateWheelPosition()
    }

    private fun updateWheelPosition() {
        LandscapeContext.fillLight(context2, wheelPos, getPseudoZ())
        DisplayUtil.setColorTransformRecursive(wheel, wheelPos)
    }

    override fun onDetach() {
        context2.stage.ticker.onTick.remove(wheelListener)
    }

    /**
     * Layout, full and weather updates recompute the angle and the color.
     */
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.layoutChanged) {
            this.updateAngle()
        } else if (delta.weatherChanged) {
            updateAngle()
        }
    }

    override fun onAttachShallow() {
        context2.stage.ticker.onTick.add(wheelListener)
        // wheel must be assigned before updateAngle, because updateWheelPosition applies the color
        // transform to it.
        wheel = container.getChildByName("wheel")
        updateAngle()
    }
}
