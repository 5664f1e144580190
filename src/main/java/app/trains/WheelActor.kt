/*
 * Spins a child named wheel at a rate taken from the wind speed and tints it to match its pseudo
 * depth. Each tick turns the rate into rotation. Landscape updates either recompute the rate or
 * only refresh colors and the light. onAttachShallow must find the child parts before ticks and
 * updates use wheel.
 */
package app.trains

import color.ColorTransforms
import landscape4.UpdateDelta
import app.landscape.items.SeasonalGroundPart
import app.time2.NameHashes
import kotlin.math.PI
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class WheelActor constructor(path: String, z: Float): LandscapePart(path) {
    /**
     * Found in onAttachShallow; the cast throws if there is no child named wheel.
     */
    private lateinit var wheel: DisplayObject
    /**
     * body and light are looked up only when wheel is a container; colors go to body if present,
     * otherwise to the whole wheel.
     */
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    private var wheelAngle = 0f
    private val colorTransform = ColorTransforms.createTransform()

    private val spinListener = ObjectEventListener<Any?> { e ->
        spin(e as Long)
    }

    init {
        pseudoZ = z
        addChild(SeasonalGroundPart("base", z))
    }

    override fun onDetach() {
        context2.engine.ticker.tickSignal.remove(spinListener)
    }

    /**
     * A full or size change recomputes the rate, which also refreshes colors; a light-only change
     * refreshes colors alone.
     */
    override fun onUpdate(delta: UpdateDelta) {
        if (delta.allChanged || delta.sizeChanged) updateWheelAngle()
        else if (delta.lightChanged) updateWheelVisuals()
    }

    private fun spin(dt: Long) {
        // The rate is in radians per second, so elapsed milliseconds are converted to seconds
        // first.
        val f = context2.engine.ticker.elapsedMs / 1000f
        wheel.rotation = wheel.rotation + wheelAngle * f
    }

    fun updateWheelAngle() {
        val v: Float = context2.windSpeed
        // The squared wind speed is read as degrees and converted to radians: wind 3 gives 9
        // degrees, about 0.157 rad per second. Squaring drops the sign, so it is restored below.
        wheelAngle = (v * v * PI / 180).toFloat()
        if (v < 0f) wheelAngle = -wheelAngle
        updateWheelVisuals()
    }

    fun updateWheelVisuals() {
        val ct = context2
        ct.findColorTransform(colorTransform, pseudoZ)
        DisplayUtil.setColorTransformRecursive(body ?: wheel, colorTransform)
        val lightPart = light
        if (lightPart != null) {
            // The light shows only while the light model is on, and only then is its own "light"
            // color transform updated.
            lightPart.isVisible = context2.lightModel.isLightOn()
            if (lightPart.isVisible) {
                val fa = lightPart.requestColorTransform()
                ct.findColorTransform(fa, pseudoZ, "light")
                lightPart.applyColorTransform()
            }
        }
    }

    override fun onAttachShallow() {
        context2.engine.ticker.tickSignal.add(spinListener)

        wheel = container.children.firstOrNull { it.nameHash == NameHashes.of("wheel") } as DisplayObject
        if (wheel is DisplayObjectContainer) {
            body = (wheel as DisplayObjectContainer).children.firstOrNull(predicate = { it.nameHash == NameHashes.of("body") })
            light = (wheel as DisplayObjectContainer).children.firstOrNull(predicate = { it.nameHash == NameHashes.of("light") })
        }

        updateWheelAngle()
    }
}
