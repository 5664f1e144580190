package duck

import app.time2.NameHashes
import landscape2.LandscapeReflection
import landscape2.LandscapeView
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import graphics.math.CurveMath
import graphics.math.Vec2
import rs.lib.mp.math.Vector2
import app.ocean.OceanLandscape
import app.ocean.OceanLifePart
import app.ocean.VesselWakeEffect
import random.RandomSource
import rs.core.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.gl.actor.HorizontalClampScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import runtime.Clock
import app.util.DelayRange
import app.layers.RandomUtils
import app.water2.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Actor that floats across the ocean view. It moves sideways, bobs with the wind and, once
 * started, runs the end motion picked by [motionMode].
 */
abstract class Vessel(
    val life: OceanLifePart,
    private val symbolName: String,
    val info: Info
) : LandscapeActor(life.landscapeView, checkNotNull(life.spriteTree.createDisplayObject(symbolName))) {

    companion object {
        enum class Mode {
            /**
             * Random position across the screen width
             */
            SCREEN,

            /**
             * Random position across the landscape view width
             */
            LANDSCAPE,

            /**
             * Just beyond the screen edge: the left one for direction 2, else the right one
             */
            OFFSCREEN_INSTANT,

            /**
             * Just beyond the landscape view edge: the left one for direction 2, else the right one
             */
            OFFSCREEN_LANDSCAPE,

            /**
             * Halfway between the screen edge and the landscape view edge, on the left for
             * direction 2, else on the right
             */
            OFFSCREEN_DELAYED
        }

        /**
         * Spawn settings of a vessel kind.
         *
         * @param width horizontal speed before the 1.5000001 factor
         * @param zRange range the spawn depth is picked from
         * @param exponent power that biases the depth pick
         * @param duration size factor of the sprite; also sets the end motion time in modes 3 and 5
         * @param liftFactor part of the unscaled height by which the bobbing baseline lies above the content's y
         */
        open class Info(
            var speedFactor: Float,
            var width: Float,
            var zRange: DelayRange,
            var exponent: Float,
            var duration: Int,
            var steps: Int,
            var liftFactor: Float
        )

        /**
         * Estimates the time a vessel with [info] takes to cross the landscape view, at the power
         * mean of its depth range.
         */
        fun computeOffscreenSpan(view: LandscapeView, info: Info) = run {
            /**
             * Power mean of the two depth ends with power exponent+1. For example, min 1, max 3
             * and exponent 1 give sqrt((1 + 9) / 2) = sqrt(5), about 2.24, which lies above the
             * plain midpoint 2 when the exponent is positive.
             */
            val exp = (info.exponent + 1)
            val sample = (info.zRange.start.pow(exp) + info.zRange.end.pow(exp)) * 0.5f
            val z = sample.pow(1f /exp)
            val start = view.projector.unprojectX(0f, z)
            val end = view.projector.unprojectX(view.viewWidth.toFloat(), z)
            /**
             * Same speed rule as the constructor. The sign is dropped below, so the span does not
             * depend on direction, while a zero width divides by zero.
             */
            val speed = info.width * 1.5000001f
            (end - start) / abs(speed)
        }

        /** The time a vessel with [info] takes to cross the landscape view (computeOffscreenSpan). */
        fun getTravelSpan(view: LandscapeView, info: Info): Float = computeOffscreenSpan(view, info)
    }

    /**
     * Script that moves the vessel across the view, bobs it on the waves and, once the vessel is
     * started, plays its end motion.
     */
    open class Motion(private val vessel: Vessel) : HorizontalClampScript(vessel) {
        private var swimStartTime = 0L
        protected var baseY = 0f
            private set
        private var motionTime = 0f
        protected var lastUpdateX = -1
            private set
        protected val reflectionHandle = vessel.life.water.touchRipples

        override fun doFinish() {
            super.doFinish()
            // Removes the touch created in updateScaleAndFlip, using the id stored there.
            if (vessel.reflectionEnabled) reflectionHandle.removeTouch(lastUpdateX)
        }

        /**
         * Records the baseline y of the content and the start time of the swim, and registers a
         * water touch when enabled.
         */
        override fun doStart() {
            super.doStart()
            // The baseline lies liftFactor unscaled heights above the content's y. The bobbing
            // offset is later subtracted from it, so content.y swings around this value.
            baseY = actor.content.y - vessel.info.liftFactor * (actor.height / actor.scale)
            swimStartTime = Clock.now()
            // The touch id is kept so that later updates and the removal in runQueuedScript
            // address the same ripple.
            if (vessel.reflectionEnabled) lastUpdateX = reflectionHandle.createTouch()
        }

        /**
         * Moves and bobs the actor, runs the end motion of a started vessel, moves the water
         * touch along and advances the wake effect.
         */
        override fun tick(time: Long) {
            val now = Clock.now()
            // get height for wave effects
            val h = actor.height / actor.scale
            applySwim(time, now, h)
            if (vessel.started) {
                applyTransportMode(now, h)
            }
            if (vessel.reflectionEnabled) {
                val pos = Vec2(actor.screenX, actor.screenY)
                // The touch takes positions as fractions of the water view size, so screen pixels
                // are divided by its width and height.
                pos.values[0] /= vessel.life.water.landscapeView.viewWidth
                pos.values[1] /= vessel.life.water.landscapeView.viewHeight
                reflectionHandle.updateTouch(vessel.life.water, Vector2(pos.values[0], pos.values[1]), lastUpdateX)
            }
            // Tick time is taken as milliseconds, and the wake effect is driven in seconds.
            motionTime += 0.001f * time
            if (vessel.animation != null) {
                vessel.animation!!.time = motionTime
            }
        }

        protected fun applySwim(time: Long, now: Long, h: Float) {
            // wind strength scales the bobbing
            val wind = vessel.context.weather.wind
            val windSpeed = wind.speed.value
            var windFactor = 0f
            // An infinite or NaN wind speed would leave the curve without a usable input, so the
            // wind factor stays 0 and only the minimum bobbing remains.
            if (!windSpeed.isInfinite() && !windSpeed.isNaN()) {
                windFactor = WaterLayer.normalize(wind.speed.value)
            }
            val target = actor
            // move actor horizontally
            target.worldX = target.worldX + time * target.vx / 1000

            // stop if we've come to the edge
            if (target.direction == 2 && target.worldX > getMaxX() || target.direction == 1 && target.worldX < getMinX()) {
                // Snaps back inside the bounds before the script ends, so the final position never
                // overshoots.
                target.worldX = CurveMath.clamp(target.worldX, getMinX(), getMaxX())
                finish()
                return
            }
            // scale swim dip/rotate to wind level
            val amount = max(0.1f, windFactor * 0.5f)
            val millis = now - swimStartTime
            val f = millis * vessel.swayFrequency
            // Adding cos(f) * 0.2 warps the phase, so the dip is not a pure sine.
            val sway = f + cos(f) * 0.2f
            // The tilt runs 0.4 pi ahead of the dip, so the rotation peaks before the lowest
            // point.
            val f2 = millis * vessel.swayFrequency + Math.PI.toFloat() * 0.4f
            val tilt = f2 + cos(f2) * 0.2f

            val dip = sin(sway) * h * amount * vessel.swayAmplitude
            target.content.y = baseY - dip
            target.content.rotation = -sin(tilt) * Math.PI.toFloat() * 0.1f * amount * vessel.rotationAmplitude
        }

        open fun applyTransportMode(now: Long, h: Float) {
            val target = actor
            // Seconds since start(). These offsets add to the content y and rotation already set
            // by applySwim on the same tick.
            val time = (now - vessel.startTime) * 0.001f
            when (vessel.motionMode) {
                4 -> {
                    // Mode 4 runs for 12 s. Speed falls linearly to 0 at progress 1, and the
                    // sinking is scaled by the unscaled height h.
                    var progress = time / 12f
                    target.content.y += (1.8f * progress.pow(3) + 0.3f * progress) * h
                    target.content.rotation += progress.pow(3) * Math.PI.toFloat() * 1.0f * vessel.spinDirection * target.directionSign
                    target.vx = vessel.velocity * (1f - progress)
                    if (progress > 1f) {
                        finish()
                    }
                }
                3 -> {
                    // The duration is clamped into a factor from 1 to 2, so mode 3 lasts 6 to 12
                    // s. For example, a duration of 21 gives 21 / 14 = 1.5, so it lasts 9 s.
                    var progress = time / (6f * CurveMath.clamp(vessel.info.duration / 14f, 1f, 2f))
                    target.content.y += 1.0f * progress.pow(3) * target.height
                    target.content.rotation += progress.pow(2) * Math.PI.toFloat() * 1.5f * vessel.spinDirection *
                            target.directionSign
                    // The magnitude is taken with the vessel's own direction sign, so the vessel
                    // keeps moving forward as it slows.
                    target.vx = abs(vessel.velocity) * (1f - progress) * vessel.directionSign
                    if (progress > 1f) {
                        finish()
                    }
                }
                5 -> {
                    // The length of mode 5 follows the duration directly. For example, a duration
                    // of 30 gives 2 s, and a duration of 0 divides by zero.
                    var progress = time / (vessel.info.duration / 15f)
                    target.content.y += 1.5f * progress.pow(4) * target.height
                    target.content.rotation += (Math.PI.toFloat() * 1.0f) * progress.pow(3)
                    target.vx = vessel.velocity * (1f - progress)
                    if (progress > 1f) {
                        finish()
                    }
                }
                2 -> {
                    // Mode 2 ends after 4 s.
                    var progress = time / 4f
                    target.content.y += (1.5f * progress.pow(4) + 0.3f * progress) * target.height
                    target.content.rotation += (Math.PI.toFloat() * 1.0f) * progress.pow(3)
                    target.vx = vessel.velocity * (1f - progress)
                    if (progress > 1f) {
                        finish()
                    }
                }
                else -> finish()
            }
        }

    }

    var startTime = 0L
        private set

    private val light: DisplayObject? = run {
        val container = content as DisplayObjectContainer
        val lightHash = NameHashes.hash("light")
        container.children.firstOrNull { it.nameHash == lightHash }
    }
    var velocity: Float
    lateinit var reflection: LandscapeReflection.ReflectionItem

    var swayAmplitude = 0f
    var swayFrequency = 0.005f
    var rotationAmplitude = 0f

    private val body: DisplayObject = run {
        val container = content as DisplayObjectContainer
        val bodyHash = NameHashes.hash("body")
        // A sprite with no child named "body" is tinted as a whole.
        container.children.firstOrNull { it.nameHash == bodyHash } ?: content
    }
    var started = false
        private set
    protected var animation: VesselWakeEffect? = null
    var spinDirection = -1
        private set

    /**
     * Scales the actor and refits its hit area and clip rectangle to the new size.
     */
    final override fun setScale(scale: Float) {
        // An unchanged scale skips the hit area and clip refit.
        if (getScale() == scale) return
        super.setScale(scale)
        autoSizeAndHitArea()
        // The clip square is twice the larger side and sits above the origin, from -box to 0
        // in y, so it covers sprites that rise from their anchor.
        val box = max(width * 2f, height * 2f)
        this.clipRect = Rect2(-box / 2f, -box, box, box)
    }
    var reflectionEnabled = true
    protected var soundName: String? = null
    var motionMode = 1
    var motionEnabled = true

    private var motionScript: Actor2dScript? = null

    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
        worldY = 0f
        // The depth is picked once, with a bias from the exponent, before the scale and speed are
        // set from it.
        worldZ = RandomUtils.randomPowerFloat(info.zRange, info.exponent)
        val extent = Vec2()
        DisplayUtil.computeExtent(content, extent)
        // The size is normalised so that the unscaled width maps to 20 * duration * 1.5000001. An
        // empty extent of 0 divides by zero.
        scale = 20f / extent.values[0] * info.duration * 1.5000001f
        vx = info.width * 1.5000001f * directionSign
        // Keeps the cruising speed that the end motions slow down from.
        velocity = vx
    }

    /**
     * Time this vessel takes to cross the landscape view at its depth.
     */
    val travelSpan get(): Float {
        val x0 = life.landscapeView.projector.unprojectX(0f, worldZ)
        val x1 = life.landscapeView.projector.unprojectX(life.landscapeView.viewWidth.toFloat(), worldZ)
        val speed = info.width * 1.5000001f
        return (x1 - x0) / abs(speed)
    }

    /**
     * Share of the landscape view width already covered in the direction of travel.
     */
    val screenProgress: Float
        get() {
            var progress = screenX / landscapeView.viewWidth
            // Mirrored for direction 1, so progress always grows from 0 toward 1 along the travel.
            if (direction != 2) progress = 1f - progress
            return progress
        }

    /**
     * Time this vessel takes to cross the visible screen at its depth.
     */
    val offscreenSpan: Float
        get() {
            val left = Vec2(0f, 0f)
            // Turns the screen edges into root-container coordinates, so the span covers only the
            // visible part of the landscape view.
            val x0 = life.landscapeView.projector.unprojectX(life.container.globalToLocal(left, left).values[0], worldZ)
            val right = Vec2(landscapeView.viewWidth.toFloat(), 0f)
            val x1 = life.landscapeView.projector.unprojectX(life.container.globalToLocal(right, right).values[0],
                worldZ)
            return (x1 - x0) /
                    (abs(info.width) * 1.5000001f)
        }

    /**
     * Reflection of the ocean landscape that the vessel registers with.
     */
    private val reflectionHandleOrigin: LandscapeReflection
        get() {
            val water = life.landscape as OceanLandscape
            return water.reflection
        }

    /**
     * Moves the vessel into one of the supported start modes before its transition script runs.
     */
    open fun applyEntryMode(mode: Mode) {
        when (mode) {
            Mode.SCREEN -> {
                val point = Vec2(landscapeView.viewWidth.toFloat() * RandomSource.nextFloat(), 0f)
                screenX = life.container.globalToLocal(point, point).values[0]
            }
            Mode.LANDSCAPE -> {
                screenX = RandomUtils.randomFloat(0f, landscapeView.viewWidth.toFloat())
            }
            Mode.OFFSCREEN_INSTANT -> {
                if (direction == 2) {
                    val left = Vec2(0f, 0f)
                    screenX = life.container.globalToLocal(left, left).values[0]
                    // Half the width further out, so the sprite starts fully hidden.
                    worldX = worldX - width / 2f
                }
                else {
                    val right = Vec2(landscapeView.viewWidth.toFloat(), 0f)
                    screenX = life.container.globalToLocal(right, right).values[0]
                    worldX = worldX + width / 2f
                }
            }
            Mode.OFFSCREEN_LANDSCAPE -> {
                if (direction == 2) {
                    screenX = 0f
                    worldX = worldX - width / 2f
                }
                else {
                    screenX = landscapeView.viewWidth.toFloat()
                    worldX = worldX + width / 2f
                }
            }
            Mode.OFFSCREEN_DELAYED -> {
                if (direction == 2) {
                    val left = Vec2(0f, 0f)
                    // Halving the left edge x places the vessel midway between it and view x 0.
                    screenX = life.container.globalToLocal(left, left).values[0] * 0.5f
                    worldX = worldX - width / 2f
                }
                else {
                    val right = Vec2(landscapeView.viewWidth.toFloat(), 0f)
                    val edgeX = life.container.globalToLocal(right, right).values[0]
                    screenX = edgeX + (landscapeView.viewWidth - edgeX) * 0.5f
                    worldX = worldX + width / 2f
                }
            }
        }
    }


    /**
     * Starts the end motion once, spinning in [direction], and notifies the ocean life.
     */
    open fun start(direction: Int) {
        // Later calls keep the first spin direction and start time.
        if (started) return
        started = true
        spinDirection = direction
        startTime = Clock.now()
        life.onVesselAdded(this)
    }

    /**
     * Refreshes light and tint when the landscape or the view changes.
     */
    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // The signal is expected to always carry an UpdateDelta. A null event throws here.
        checkNotNull(event)
        val update = event.delta as UpdateDelta
        if (update.allChanged || update.lightChanged) {
            refreshVisuals()
        }
        onContextChanged(event)
    }

    /**
     * Hook for vessel-specific reactions to shared context changes once the generic visual refresh
     * has already run.
     */
    protected open fun onContextChanged(event: DeltaEvent?) {}

    /**
     * Shows or hides the light and applies the depth tint to the body.
     */
    protected open fun refreshVisuals() {
        light?.isVisible = context.isDarkTime()
        val transform = body.requestColorTransform()
        LandscapeContext.applyLight(context, transform, worldZ)
        body.applyColorTransform()
    }

    /**
     * Plays the vessel sound or starts the end motion, depending on the event type.
     */
    override fun doMotion(e: InputEvent) {
        super.doMotion(e)
        e.cancelable = true
        if (motionEnabled) when (e.type2) {
            0 -> {
                // Throws if the view has no sound pool.
                val soundPool = checkNotNull(landscapeView.context.soundHandle)
                // The pan goes from -1 at the left view edge to 1 at the right.
                soundName?.also { soundPool.startSound(it, 0.2f, screenX / landscapeView.viewWidth * 2 - 1) }
            }
            1 -> {
                val origin = Vec2()
                localToGlobal(origin, origin)
                // The spin goes toward the side of the vessel's origin that was touched.
                val localDirection = if (e.localX < origin.values[0]) -1 else 1
                this.start(localDirection)
            }
            else -> {}
        }
    }

    /**
     * Wires the vessel into scene-wide services once it enters the stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        refreshVisuals()
        context.deltaSignal.listen<DeltaEvent?>(this::onLandscapeContextChange)
        reflection = LandscapeReflection.ReflectionItem(this)
        reflection.scale = 0.4f
        reflectionHandleOrigin.addReflection(reflection)
    }

    /**
     * Cleans up global subscriptions and the motion script when the actor is detached.
     */
    override fun doStageRemoved() {
        reflectionHandleOrigin.removeReflection(reflection)
        // Removal uses a new bound reference, which must compare equal to the one added in
        // doStageAdded.
        context.deltaSignal.unlisten<DeltaEvent?>(this::onLandscapeContextChange)
        motionScript?.dispose()
        super.doStageRemoved()
    }

    /**
     * Creates the script that [startMotion] runs.
     */
    open fun createMotion(): Motion {
        return Motion(this)
    }

    /**
     * Reapplies forward velocity after the direction changes so horizontal travel matches the new
     * heading.
     */
    override fun setDirection(value: Int) {
        super.setDirection(value)
        // A new heading recomputes the speed from info, which overrides any slowdown an end
        // motion has applied.
        vx = info.width * 1.5000001f * directionSign
        velocity = vx
    }

    /**
     * Creates the default motion script and routes its completion back into the vessel lifecycle.
     */
    fun startMotion() {
        val motion = createMotion()
        motion.startX = 0f
        motion.endX = landscapeView.viewWidth.toFloat()
        motion.setOnEnd {
            if (!motion.isCancelled) {
                exited()
            }
        }
        this.runScript(motion)
        // Kept so that doStageRemoved can dispose of it.
        motionScript = motion
    }

}
