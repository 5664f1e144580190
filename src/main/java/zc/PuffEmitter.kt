package zc

import app.time.DelayTimer
import app.util.DelayRange
import graphics.math.Vec2
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
import runtime.Clock
import kotlin.random.Random

/**
 * Emits puffs of smoke or steam from its own position: copies of the [puff] template drawn into
 * [target], each rising at a speed from [speedRange], drifting with the wind, growing and fading
 * out over a lifetime from [intervalMin] to [intervalMax] ms. A new puff leaves every
 * [delayRange] ms divided by [rateFactor]. It runs on its own timer between [start] and
 * [dispose] while playing.
 *
 * The default numbers (lifetimes, speeds, growth, wind drift per m/s) have no source; they are
 * plain data chosen for a locomotive chimney.
 */
class PuffEmitter(private val puff: DisplayObject, private val target: DisplayObjectContainer) :
    DisplayObjectContainer() {
    /** Time speed of the landscape; 2 runs the puffs twice as fast. */
    var speedFactor = 1f
    /** The landscape's wind in m/s; each m/s drifts a puff [WIND_PX_PER_MS] px a second. */
    var windSpeed = 0f
    /** Extra drift in px a second, for example steam blown back by the train's run. */
    var windX = 0f
    var windY = 0f
    /** Alpha a new puff starts with. */
    var puffAlpha = 1f
    /** Lifetime of a puff, ms. */
    var intervalMin = 1500L
    var intervalMax = 2500L
    /** Time between two puffs at rate factor 1, ms. */
    var delayRange = DelayRange(120f, 240f)
    /** Rising speed of a puff, px a ms before the emitter's scale. */
    var speedRange = DelayRange(0.04f, 0.08f)
    var rateFactor = 1f
    /** Puffs whose x in [displayObject] (plus [clipOffset] when set) falls in this range are hidden. */
    var clipRange: DelayRange? = null
    var clipOffset = Float.NaN

    /** The layer the puffs are drawn in. */
    val displayObject: DisplayObjectContainer
        @JvmName("displayObjectValue") get() = target

    fun getDisplayObject(): DisplayObjectContainer = target

    private class Particle(val dob: DisplayObject) {
        var age = 0f
        var life = 1f
        var vx = 0f
        var vy = 0f
        var x = 0f
        var y = 0f
        var baseScale = 1f
        var alpha = 1f
    }

    private val particles = ArrayList<Particle>()
    private val pool = ArrayList<Particle>()
    private var active = false
    private var emitting = true
    private var playing = false
    private var nextPuffMs = 0f
    private var lastTickMs = -1L
    private val timer = DelayTimer(FRAME_MS)

    private val tickListener = ObjectEventListener<Any?> {
        val now = Clock.now()
        val elapsed = if (lastTickMs == -1L) FRAME_MS else now - lastTickMs
        lastTickMs = now
        tick(elapsed * speedFactor)
    }

    init {
        timer.tickEvent.add(tickListener)
    }

    fun isActive(): Boolean = active

    fun start() {
        if (isDisposed) return
        active = true
        nextPuffMs = 0f
        updateTimer()
    }

    fun setEmitting(value: Boolean) {
        emitting = value
    }

    fun setPlay(value: Boolean) {
        playing = value
        updateTimer()
    }

    fun setScale(x: Float, y: Float) {
        setScaleX(x)
        setScaleY(y)
    }

    private fun updateTimer() {
        val run = active && playing && !isDisposed
        if (run == timer.running) return
        lastTickMs = -1L
        timer.running = run
    }

    private fun createPuffDob(): DisplayObject {
        val template = puff
        if (template is TextureDisplayObject) {
            val dob = TextureDisplayObject(template.texture)
            dob.pivotX = dob.width / 2
            dob.pivotY = dob.height / 2
            return dob
        }
        // A template that is not a plain texture can only be drawn once: it becomes the one puff.
        return template
    }

    private fun spawnPuff() {
        val p = if (pool.isNotEmpty()) pool.removeAt(pool.size - 1) else {
            val dob = createPuffDob()
            if (dob.parent != null && dob.parent !== target) return
            if (particles.any { it.dob === dob }) return
            Particle(dob).also { target.addChild(it.dob) }
        }
        // The puff starts at the emitter's origin, taken into the target's space.
        val pos = Vec2(0f, 0f)
        localToGlobal(pos, pos)
        target.globalToLocal(pos, pos)
        p.x = pos.values[0]
        p.y = pos.values[1]
        p.age = 0f
        p.life = (intervalMin + Random.nextFloat() * (intervalMax - intervalMin)).coerceAtLeast(1f)
        val scale = getScaleX()
        p.baseScale = scale
        p.vy = (-speedRange.nextValue() + windY / 1000f) * scale
        p.vx = (windX + windSpeed * WIND_PX_PER_MS) / 1000f * scale
        p.alpha = puffAlpha
        p.dob.isVisible = true
        particles.add(p)
    }

    private fun tick(elapsed: Float) {
        var i = 0
        while (i < particles.size) {
            val p = particles[i]
            p.age += elapsed
            if (p.age >= p.life) {
                p.dob.isVisible = false
                particles.removeAt(i)
                pool.add(p)
                continue
            }
            p.x += p.vx * elapsed
            p.y += p.vy * elapsed
            val t = p.age / p.life
            val dob = p.dob
            dob.x = p.x
            dob.y = p.y
            // Grows from a third to full size while fading to nothing.
            dob.setScale(p.baseScale * (0.33f + 0.67f * t))
            dob.alpha = p.alpha * (1 - t)
            dob.isVisible = !isClipped(p.x)
            i++
        }
        if (!emitting) return
        nextPuffMs -= elapsed
        if (nextPuffMs <= 0f) {
            spawnPuff()
            val rate = if (rateFactor > 0f) rateFactor else 1f
            nextPuffMs = delayRange.nextValue() / rate
        }
    }

    private fun isClipped(x: Float): Boolean {
        val range = clipRange ?: return false
        val offset = if (clipOffset.isNaN()) 0f else clipOffset
        return x + offset in range
    }

    override fun dispose() {
        if (isDisposed) return
        active = false
        timer.running = false
        timer.tickEvent.remove(tickListener)
        for (p in particles) target.removeChild(p.dob)
        for (p in pool) target.removeChild(p.dob)
        particles.clear()
        pool.clear()
        super.dispose()
    }

    companion object {
        /** Timer step, ms: about 30 frames a second. */
        private const val FRAME_MS = 33L
        /** Drift of a puff per m/s of wind, px a second at scale 1. */
        private const val WIND_PX_PER_MS = 10f
    }
}
