/*
 * Runs a pooled smoke emitter inside a display container. The DelayTimer motion fires motionTick2,
 * which advances nowMs by one delay, applies any fade, optionally smooths wind, and then updates,
 * culls and spawns puffs. Public tuning fields are read directly by each Puff. refresh() lets the
 * subclass's configureShape rewrite them and then pushes the change to every live puff. Wind goes
 * from targetWind to windSpeed, then through applyWind into a WindInterpolator, whose value
 * becomes windForce. A puff's display object is added to target only when the puff is first
 * created. Recycled puffs are only hidden, and their objects are removed only in clearPuffs.
 */
package app.smoke

import app.layers.RandomUtils
import app.wind.WindInterpolator
import math.MathUtils
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
import app.time.DelayTimer
import runtime.Clock
import debug.DebugFlags
import app.util.DelayRange
import util.Interpolation
import kotlin.math.abs

abstract class Smoke(private val puffSubTextures: Array<AtlasUvMapper>, private val targetContainer: DisplayObjectContainer?) : DisplayObjectContainer() {
    /**
     * Puffs are drawn into targetContainer when one is given, and otherwise into this Smoke.
     */
    val target: DisplayObjectContainer
        get() = targetContainer ?: this

    fun setXRange(x_range: DelayRange?) {
        xRange = x_range
    }

    fun setMinHeight(minHeight: Float) {
        heightLimit = minHeight
    }

    /**
     * Setting opacity re-runs refresh, so configureShape and live puffs pick up the new value at
     * once.
     */
    var opacity: Float = 0f
        set(value) {
            field = value
            refresh()
        }
    private var xRange: DelayRange? = null
    /**
     * NaN means no height check in isInRange.
     */
    private var heightLimit = Float.NaN
    @JvmField
    protected var windSpeed = 0.0f
    private var generating = true
    private val activePuffs = ArrayList<Puff>()
    private var nextPuffMs = 0L
    @JvmField
    var windForce = 0.0f
    @JvmField
    protected var motion: DelayTimer
    private var fadeLevel = 0.0f
    private var fadeSpeed = Float.NaN
    var targetWind = 0.0f
        private set
    private val windSource: WindInterpolator
    private var windSmoothing = false

    fun setGenerating(value: Boolean) {
        generating = value
    }

    fun setWindSpeed(speed: Float) {
        if (speed.isNaN()) {
            severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }

        // An unchanged target returns early, so it causes no refresh.
        if (targetWind == speed) return

        targetWind = speed

        // Without smoothing, windSpeed jumps straight to the target. With smoothing, smoothWind
        // steps toward it on later ticks.
        if (windSpeed != speed && !windSmoothing) {
            windSpeed = speed
        }
        applyWind(windSpeed)
        refresh()
    }

    fun fadeIn() {
        setPlay(true)
        // Spreads the rise from fadeLevel to 1 over about as many ticks as a puff's lifetime
        // takes.
        val frames = computeEndTime() / (motion.delay / DebugFlags.frameScale)
        fadeSpeed = 1 / frames
    }

    fun fadeOut() {
        if (!isPlaying) return
        // At 0.005 per tick, a full level of 1 reaches 0 after 200 ticks, and then updateFade
        // stops playback.
        fadeSpeed = -0.005f
    }

    override fun doBeforeChildrenDispose() {
        clearPuffs()
        motion.stop()
        motion.tickEvent.removeListener(windListener)
        windSource.changed.removeListener(::onGeneratorWindSpeedChange)
        windSource.dispose()
    }

    fun recyclePuffs() {
        val activePuffs = activePuffs
        val n = activePuffs.size
        for (i in 0 until n) {
            val puff = activePuffs[i]
            puff.hide()
            inactivePuffs.add(puff)
        }
        activePuffs.clear()
    }

    fun isGenerating(): Boolean {
        return generating
    }

    /**
     * For example, a 66 ms delay gives about 15.15 fps.
     */
    val fps: Float
        get() = 1000 / frameMs
    private val windListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            motionTick2()
        }
    }

    @JvmField
    var scaleRange: DelayRange = DelayRange(100f, 400f)
    val generatorWindSpeed: Float
        get() = windSource.value
    @JvmField
    var spinRate = 0.2f
    @JvmField
    var accel: Float = 0.1f
    @JvmField
    var timeScale: Float = 1f
    @JvmField
    var tickRate: Float = 0.05f
    val frameMs: Float
        get() = motion.delay.toFloat()
    @JvmField
    var baseWind: Float = 1f
    val isPlaying: Boolean
        get() = motion.running

    @JvmField
    var puffIntervalMs: Long = 500
    @JvmField
    var lifetimeMs: Long = 1000
    private var inactivePuffs: ArrayList<Puff> = ArrayList<Puff>()

    @JvmField
    var windScale: Float = 0f
    @JvmField
    var speedRange: DelayRange = DelayRange(0.1f, 0.15f)
    @JvmField
    var rotates: Boolean = false
    @JvmField
    var offsetY: Float = 0f
    @JvmField
    var offsetX: Float = 0f

    private var nowMs: Long = 0

    init {
        scaleRange = DelayRange(100f, 400f)
        spinRate = 0.2f
        timeScale = 1f
        puffIntervalMs = 500
        lifetimeMs = 1000
        tickRate = 0.05f
        speedRange = DelayRange(0.1f, 0.15f)
        accel = 0.1f
        baseWind = 1f
        // This overrides the field's default of false.
        rotates = true
        windScale = 0.34f
        motion = DelayTimer((DebugFlags.frameScale * (1000 / 15f)).toLong())
        fadeSpeed = Float.NaN
        motion.tickEvent.addListener(windListener)
        windSource = WindInterpolator()
        windSource.setFrequency(5f)
        windSource.changed.addListener(::onGeneratorWindSpeedChange)
        nowMs = Clock.now()
        // refresh() runs configureShape here before any subclass initializer, so subclass init
        // blocks set their values afterwards.
        refresh()
    }

    protected abstract fun configureShape()

    fun setPlay(value: Boolean) {
        if (motion.running == value) return
        motion.running = value
        windSource.setEnabled(value)
        if (!value) return
        if (generating) {
            // Starting playback while generating emits one puff right away instead of waiting for
            // the next tick.
            spawnPuff(nowMs)
        }
    }

    private fun spawnPuff(currentMs: Long) {
        var currentMs = currentMs
        // -1 means "use the current clock time".
        if (currentMs == -1L) {
            currentMs = Clock.now()
        }
        lateinit var puff: Puff
        if (inactivePuffs.size != 0) {
            puff = inactivePuffs.removeAt(inactivePuffs.size - 1)
            puff.hidden = false
        } else {
            val randomIndex = RandomUtils.randomInt(0, puffSubTextures.size - 1)
            val randomTexture = puffSubTextures[randomIndex]
            val object2D = TextureDisplayObject(randomTexture)
            // Centering the pivot makes rotation and scaling happen around the puff's middle.
            object2D.pivotX = object2D.width / 2
            object2D.pivotY = object2D.height / 2

            puff = Puff(object2D, this)
            target.addChild(object2D) // run it only for NOT recycled Puff

        }
        activePuffs.add(puff)
        puff.start(currentMs)
        // A puff that starts inside the configured cull region goes straight back to the pool.
        if (isInRange(puff, puff.y())) {
            puff.hide()
            val puffIndex = activePuffs.indexOf(puff)
            activePuffs.removeAt(puffIndex)
            inactivePuffs.add(puff)
        }
    }

    private fun tickPuffs(currentMs: Long) {
        val puffs = activePuffs
        var activeSize = puffs.size
        var i = 0
        while (i < activeSize) {
            val puff = puffs[i]
            val previousY = puff.y()
            puff.update(currentMs)

            // A puff is culled when it was at or below heightLimit before this update and is above
            // it after, while it is within xRange.
            if (isInRange(puff, previousY)) puff.hide()


            if (puff.hidden) {
                puffs.removeAt(i)
                inactivePuffs.add(puff)
                // Stepping i back and shrinking activeSize keeps the puff that shifts into slot i
                // from being skipped.
                i--
                activeSize--
            }
            i++
        }
        if (generating) {
            // nextPuffMs of -1, set by populate, forces an immediate spawn.
            if (nextPuffMs == -1L || nextPuffMs <= currentMs) {
                var delay = scaleRange.nextValue()
                nextPuffMs = currentMs + delay.toLong()
                spawnPuff(currentMs)
            }
        }
    }

    private fun smoothWind() {
        // Runs on four of every five ticks. Each one moves windSpeed by 1 toward targetWind,
        // clamped so it doesn't overshoot.
        if (motion.getTickCount() % 5 != 0) {
            if (windSpeed < targetWind) {
                windSpeed = windSpeed + 1
                if (windSpeed > targetWind) {
                    windSpeed = targetWind
                }
                applyWind(windSpeed)
            } else {
                windSpeed = windSpeed - 1
                if (windSpeed < targetWind) {
                    windSpeed = targetWind
                }
                applyWind(windSpeed)
            }

            refresh()
        }
    }

    private fun updateFade(): Boolean {
        // A return of true means the fade reached zero and playback was stopped, so the caller
        // skips the tick.
        fadeLevel += fadeSpeed

        if (fadeLevel > 1) {
            fadeLevel = 1f
            fadeSpeed = 0f
        } else if (fadeLevel <= 0) {
            setPlay(false)
            return true
        }
        alpha = fadeLevel
        return false
    }

    private fun refresh() {
        configureShape()

        // For any timeScale below 20 this floors to 0. For example, timeScale 1 gives 0.05, which
        // floors to 0.
        spinRate = MathUtils.floorFloatToInt(timeScale * 0.05f).toFloat()
        if (nowMs == -1L) {
            severe("updatePuffs(), currentMs instanceof undefined")
        }

        var n = activePuffs.size
        for (i in 0 until n) {
            val puff = activePuffs[i]
            puff.handleSmokeChange2(nowMs)
        }
    }

    private fun applyWind(wind: Float) {
        // bandHigh maps |wind| from 0..5 to 2..0. meanWind for wind 3 is 4, which gives a curve of
        // (1, 4).
        val bandHigh = Interpolation.mapRange(abs(wind), 0f, 5f, 2f, 0f)
        val meanWind = abs((5 + wind) / 2)

        val curveFlat = WindInterpolator.AcceleratingWindCurve(meanWind / 4, meanWind)
        windSource.setBaseValue(wind)
        windSource.setRange(bandHigh)
        windSource.curve = curveFlat
        updateWindForce()
    }

    private fun onGeneratorWindSpeedChange(e: Any?) {
        updateWindForce()
    }

    private fun updateWindForce() {
        val a = windSource.value
        // This is a signed square, so direction is kept. For example, a=-2 with windScale 0.34
        // gives -1.36.
        windForce = a * abs(a) * windScale
    }

    private fun isInRange(puff: Puff, y: Float): Boolean {
        val x_range = xRange?.let { puff.x() >= it.getMin() && puff.x() <= it.getMax() } ?: true
        val y_range = (heightLimit.isNaN() || y >= heightLimit && puff.y() < heightLimit)
        val p_range = xRange == null && heightLimit.isNaN()
        // The result is false when neither xRange nor heightLimit is set, so no culling happens.
        return x_range && y_range && !p_range
    }

    private fun motionTick2() {
        if (nowMs == -1L) {
            severe("motionTick(), currentMs is undefined")
        }
        nowMs += motion.delay
        // Fade runs first. Once fully faded, neither wind nor puffs advance on that tick.
        if (!fadeSpeed.isNaN() && updateFade()) return

        if (windSmoothing) {
            smoothWind()
        }

        tickPuffs(nowMs)
    }

    /**
     * Pre-simulates a full puff lifetime so the emitter appears already running. It replays ticks
     * with timestamps from nowMs - end up to nowMs, and nowMs itself is not changed.
     */
    fun populate() {
        recyclePuffs()
        windSpeed = targetWind
        fadeLevel = 1f
        fadeSpeed = 0f
        nextPuffMs = -1
        refresh()

        val end = computeEndTime()
        val delay = motion.delay
        // With lifetimeMs 1000, timeScale 1, spinRate 0 and tickRate 0.05, end is 21000 ms. At a
        // 66 ms delay that gives 318 ticks.
        var nTicks = MathUtils.floorFloatToInt(end.toFloat() / delay)
        var currentMs = nowMs - end
        if (nTicks > 500) {
            // Over 500 ticks, nTicks is clamped to 200, and that clamped count is what gets
            // logged.
            severe("Smoke.populate(), too many ticks, n=" + (200.also({ nTicks = it })))
        }
        for (i in 0 until nTicks) {
            currentMs += delay
            tickPuffs(currentMs)
        }
        val puffCnt = activePuffs.size
        if (puffCnt > 50) {
            severe("Smoke.populate(), too many puffs, n=" + puffCnt)
        }
    }

    private fun clearPuffs() {
        val puffs = activePuffs
        val n = puffs.size
        for (i in 0 until n) {
            val puff = puffs[i]
            puff.removeFromParent()
        }
        puffs.clear()
        // Pooled puffs still own display objects in target, so they must be detached too.
        for (puff in inactivePuffs) puff.removeFromParent()
        inactivePuffs.clear()
    }

    private fun computeEndTime(): Long {
        // Hold end plus the time to fade from timeScale down to spinRate at tickRate per second.
        return (lifetimeMs + ((timeScale - spinRate) / tickRate) * 1000).toLong()
    }
}
