/*
 * One airplane that flies along a straight segment across the plane box. The body, a blinking red
 * light and a trailing trace share an inner container that is moved, rotated and scaled along an
 * extended path. Position comes from the time since startTime, the travel speed and the path
 * length. A 40 ms flight timer, scaled by the debug time scale, repositions the plane and disposes
 * of it when progress reaches 1. Construction builds the sprites, registers with the box and
 * colors the plane, and dispose undoes the registration.
 */
package planes

import color.AlphaColor
import color.ColorTransforms
import color.ColorUtils2
import runtime.Clock
import debug.DebugFlags
import geom.Rect
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.TextureDisplayObject
import sky.SkyModel
import app.time.DelayTimer
import kotlin.math.PI

class Plane(private val box: PlaneBox) {
    lateinit var plane: DisplayObjectContainer
    lateinit var body: TextureDisplayObject
    lateinit var trace: TextureDisplayObject
    lateinit var redLightImage: TextureDisplayObject
    private var scale = 1f
    private var travelSpeed = 100f
    private var flightBounds = Rect(0f, 0f, 200f, 0f)
    private val pathBounds = Rect(0f, 0f, 0f, 0f)
    private val scratchPoint = AlphaColor()
    private val blinkTimer = DelayTimer(1)
    /**
     * Built during property initialization, so the lateinit sprite fields are set before the init
     * block uses them. The name uses the box's plane count before this plane registers.
     */
    val container = buildPlane()
    private var startTime = Clock.now()
    private val flightTimer = DelayTimer((40f / DebugFlags.timeScale).toLong())
    private val flightListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            updateTransform()
            // Disposes of itself once the whole path has been traveled, which also removes it from
            // the box's list.
            if (progress >= 1f) {
                dispose()
            }
        }

    }
    private val blinkHandler = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            redLightImage.isVisible = !redLightImage.isVisible
            // The light stays on for 400 ms and off for 1000 ms, both multiplied by the debug time
            // scale; cancel followed by start restarts the countdown with the new delay.
            blinkTimer.setDelay(((if (redLightImage.isVisible) 400 else 1000) * DebugFlags.timeScale).toLong())
            blinkTimer.cancel()
            blinkTimer.start()
        }
    }

    init {
        flightTimer.tickEvent.addListener(flightListener)
        flightTimer.start()
        blinkTimer.tickEvent.addListener(blinkHandler)
        // Until setFlightBounds is called, the path is built on the default 200-unit horizontal
        // segment.
        updatePath()
        box.registerPlane(this)
        updateTransform()
        updateColors()
    }

    private fun buildPlane(): DisplayObjectContainer {
        val container = DisplayObjectContainer()
        container.name = "plane" + box.planeCount
        val plane = DisplayObjectContainer()
        this.plane = plane
        plane.name = "plane"
        container.addChild(plane)
        val classicSky = box.classicSky
        val atlas = classicSky.atlas
        val planeTextureRegion = atlas.findRegion("plane1") as AtlasUvMapper
        val planeImage = TextureDisplayObject(planeTextureRegion)
        // Scales the body to a drawn width of 15 units; the light's offsets and size use the same
        // factor.
        val k = 15f / planeImage.width * 1f
        body = planeImage
        planeImage.pivotX = 3.3f
        planeImage.pivotY = 14.5f
        plane.addChild(planeImage)
        planeImage.scaleX = k
        planeImage.scaleY = k
        val lightTexture = atlas.findRegion("plane_red_light") as AtlasUvMapper
        val lightImage = TextureDisplayObject(lightTexture)
        redLightImage = lightImage
        lightImage.x = 18.7f * k
        lightImage.y = 7.8f * k
        lightImage.pivotX = lightImage.width / 2f
        lightImage.pivotY = lightImage.height / 2f
        plane.addChild(lightImage)
        val lightK = k * 4
        lightImage.scaleX = lightK
        lightImage.scaleY = lightK
        val traceTexture = atlas.findRegion("plane_trace_1") as AtlasUvMapper
        val traceImage = TextureDisplayObject(traceTexture)
        trace = traceImage
        traceImage.x = 0f
        traceImage.y = trace.height / 2f
        traceImage.rotation = -PI.toFloat()
        plane.addChild(traceImage)
        return container
    }

    private fun updateTransform() {
        val pathFraction = progress
        val plane = plane
        val yAbs = flightBounds.angle()
        // Normalizes the segment angle to 0–360 degrees. Headings between 90 and 270 point
        // leftward, so the vertical scale is flipped to keep the sprite upright, e.g. 175° flips
        // while 5° does not.
        val absoluteAngle = (yAbs + 360) % 360
        plane.scaleX = scale
        plane.scaleY = scale
        if (absoluteAngle > 90 && absoluteAngle < 270) {
            plane.scaleY = -plane.scaleY
        }
        // Linear interpolation along the extended path, where progress 0 is its start and 1 is its
        // end.
        plane.x = pathBounds.start.coords[0] + pathFraction * pathBounds.dx()
        plane.y = pathBounds.start.coords[1] + pathFraction * pathBounds.dy()
        plane.rotation = (absoluteAngle * Math.PI / 180).toFloat()
    }

    // extends the path by the body length before the start and the trace length after the end
    private fun updatePath() {
        val bodyWidth = body.width * scale
        val dx_rot = flightBounds.dx()
        val dy_rot = flightBounds.dy()
        val dt = flightBounds.length()
        // A zero-length flight segment leaves the previous path untouched and avoids dividing by
        // zero.
        if (dt == 0f) return
        pathBounds.setStart(
            flightBounds.start.coords[0] - dx_rot * bodyWidth / dt,
            flightBounds.start.coords[1] - dy_rot * bodyWidth / dt
        )
        val traceWidth = trace.width * scale
        pathBounds.setEnd(
            flightBounds.end.coords[0] + dx_rot * traceWidth / dt,
            flightBounds.end.coords[1] + dy_rot * traceWidth / dt
        )
    }

    fun updateColors() {
        val landscapeContext = box.landscapeContext
        val sunPosition = landscapeContext.momentModel.astroModel.sunMoonState.sun
        // The sky curve is sampled at the sun's elevation plus 5 degrees, and the same angle
        // decides night (below 0).
        val sunAngle = sunPosition.elevation + 5.0
        val ambientR = landscapeContext.ambientLight.getSkyCurve().valueAt(sunAngle.toFloat()) as Int

        val yScale = 0.5f
        val height = box.y + box.height / 2f
        // Samples the mist cover at the box's vertical middle; a fully transparent mist leaves
        // skyLight at 0.
        val skyColor = box.skyModel.getMistCover().requireAlphaColor(height, scratchPoint)
        var skyLight = 0
        if (skyColor.alpha != 0f) {
            val skyLightLimit = SkyModel.exponentialDensity(skyColor.alpha)
            skyLight = ColorUtils2.applyAlpha(skyColor.color, skyLightLimit)
        }
        val isNight = sunAngle < 0f
        val skyLightStrength = if (isNight) 1f else 0.3f
        val stage = checkNotNull(box.getStage())
        val mat = stage.stageTransform
        ColorTransforms.applyLight(mat, ambientR, skyLight, skyLightStrength)
        body.setColorTransform(mat)

        // The trace is lit with a fixed strength of 0.5, while the body uses 1 at night and 0.3 by
        // day.
        ColorTransforms.applyLight(mat, ambientR, skyLight, yScale)
        trace.setColorTransform(mat)

        redLightImage.isVisible = isNight
        // The red light is shown and blinks only at night.
        blinkTimer.running = isNight
        if (isNight) {
            ColorTransforms.setColors(mat, 0xFFFFFF, skyLight)

            redLightImage.setColorTransform(mat)
        }
    }

    val progress: Float
        get() {
            if (travelSpeed == 0f) return 0f
            // Elapsed seconds times speed, divided by the path length. For example, speed 20 on a
            // 400-unit path gives 0.5 after 10 s at time scale 1, and a zero speed gives 0.
            return (Clock.now() - startTime) / DebugFlags.timeScale.toFloat() / 1000f * travelSpeed / pathBounds.length()
        }

    fun dispose() {
        flightTimer.tickEvent.removeListener(flightListener)
        flightTimer.stop()
        blinkTimer.tickEvent.removeListener(blinkHandler)
        blinkTimer.stop()
        // The box's unregisterPlane shrinks the list that removeAllPlanes loops on.
        if (container.parent === box) {
            box.removeChild(container)
        }
        box.unregisterPlane(this)
    }

    fun seekProgress(progress: Float) {
        // Inverts the progress formula by moving startTime back; progress 0.5 on a 400-unit path
        // at speed 20 sets it 10000 ms earlier.
        startTime = Clock.now() - (progress * (pathBounds.length() / travelSpeed * 1000 * DebugFlags.timeScale.toFloat())).toLong()
        updateTransform()
    }

    fun setFlightBounds(bounds: Rect) {
        flightBounds = bounds
        updatePath()
        updateTransform()
    }

    fun setActive(isActive: Boolean) {
        if (flightTimer.isRunning() == isActive) return
        flightTimer.running = isActive
    }

    fun setScale(value: Float) {
        scale = value
        updatePath()
        updateTransform()
    }

    fun setTravelSpeed(value: Float) {
        travelSpeed = value
    }
}
