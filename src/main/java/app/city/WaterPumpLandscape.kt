/*
 * Tints a water pump's body, wheel, vane and optional snow from the landscape context and spins
 * the wheel on every renderer tick. onAttachShallow resolves the children, computes the colors and
 * wheel speed, then subscribes the tick listener, and onDetach unsubscribes it. Weather, light or
 * full updates recompute both the tint and the angular speed.
 */
package app.city

import color.ColorTransforms
import landscape2.LandscapePart
import app.time2.NameHashes
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import landscape4.UpdateDelta
import kotlin.math.PI

class WaterPumpLandscape : LandscapePart("waterPump") {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var wheel: DisplayObject
    private lateinit var vane: DisplayObject
    /**
     * Angular speed in radians per second, signed by wind direction and set in updateColors.
     */
    private var angle = 0f
    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            // deltaMs is turned into seconds, so the rotation advances by angle times the elapsed
            // time regardless of frame rate.
            val dt = context2.renderer.ticker.deltaMs.toFloat() / 1000f
            wheel.rotation = wheel.rotation + angle * dt
        }
    }

    private fun updateColors() {
        val windSpeed = context2.windSpeed()
        // Wheel speed grows with the square of the wind speed, keeping the wind direction
        angle = (windSpeed * windSpeed * PI / 180).toFloat()
        // Squaring drops the sign, so it is restored here: wind 10 gives 100 degrees, about 1.745
        // radians per second, and wind -10 gives about -1.745.
        if (windSpeed < 0) angle = -angle
        // The body transform is computed once at depth 1200 and copied to the wheel and vane, so
        // all three share the same tint.
        val colorTransform = body.requestColorTransform()
        context2.updateColorTransform(colorTransform, 1200f)
        body.applyColorTransform()
        val wheelColorTransform = wheel.requestColorTransform()
        ColorTransforms.copyTransform(colorTransform, wheelColorTransform)
        wheel.applyColorTransform()
        val vaneColorTransform = vane.requestColorTransform()
        ColorTransforms.copyTransform(colorTransform, vaneColorTransform)
        vane.applyColorTransform()
        snow?.let {
            val snowColorTransform = it.requestColorTransform()
            context2.updateColorTransform(snowColorTransform, 1200f, "snow")
            it.applyColorTransform()
        }
    }

    override fun onDetach() {
        context2.renderer.ticker.onTick.remove(tickListener)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather || delta.light) {
            updateColors()
        }
    }

    override fun onAttachShallow() {
        val bodyHash = NameHashes.hash("body")
        var v: DisplayObject? = null
        for (child in container.children) {
            if (child.nameHash == bodyHash) {
                v = child
                break
            }
        }
        val snowHash = NameHashes.hash("snow")
        var snowChild: DisplayObject? = null
        for (child in container.children) {
            if (child.nameHash == snowHash) {
                snowChild = child
                break
            }
        }
        snow = snowChild
        // Falls back to the container itself when no body child exists.
        body = v ?: container
        vane = container.getChildByName("vane")
        wheel = container.getChildByName("wheel")
        // Colors and angle are computed before the tick listener is added, so the first tick
        // already uses the current speed.
        updateColors()
        context2.renderer.ticker.onTick.add(tickListener)
    }
}
