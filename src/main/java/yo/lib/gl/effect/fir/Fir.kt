/*
 * Animates a fir tree made from a container's children, swaying its sprays in the wind and tinting
 * its parts for the current light. The constructor sorts the children: the first "garland" child
 * gets a LampController, "trunk" is left alone, children named with a "snow" prefix are kept as
 * snow, and every other child becomes a FirSpray. While playing, a listener on the ticker's
 * changed event advances each spray's phase and sets a sine-based rotation. setWindSpeedMs turns
 * wind speed into the sway factors and a push on the WindItem stick. validateTimer runs the stick
 * only while playing in nonzero wind. dispose detaches the listener and disposes the stick,
 * garland and sprays.
 */
package yo.lib.gl.effect.fir

import app.layers.RandomUtils
import app.time.TimelineController
import app.winter.WinterDecorations
import text.StringUtils
import debug.DebugFlags
import util.Interpolation
import physics.WindItem
import lighting.LampController
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.time2.NameHashes
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

class Fir(private val container: DisplayObjectContainer, val ticker: TimelineController, visible: Boolean, val newYearMonitor: WinterDecorations) {
    private val stick: WindItem
    private val sprays = ArrayList<FirSpray>()
    private val snows = ArrayList<DisplayObject>()
    private var play: Boolean = false
    /**
     * Signed wind speed; its sign only sets the direction of the stick force, while the sway
     * factors use its absolute value.
     */
    private var windSpeedMs = 0f
    /**
     * Sway factors set in setWindSpeedMs and read by the tick listener; both stay 0 until a
     * nonzero wind arrives, so the sprays do not move before then.
     */
    private var speedFactor = 0f
    private var amplitudeFactor = 0f
    private var garland: LampController? = null
    private val tick: ObjectEventListener<Any?>

    val isPlay: Boolean
        get() = play

    init {
        this.stick = WindItem(container)
        this.stick.setName(container.name)
        this.stick.setSpringStrength(20f)
        this.stick.setDamping(0.9f)
        this.stick.mass = 10f
        val sprites = ArrayList<DisplayObject>()
        val n = container.children.size
        for (i in 0 until n) {
            val sprite = container.getChildAt(i)
            // Only the first garland child gets a controller; any later garland child is also
            // skipped and never becomes a spray.
            if (sprite.name == "garland") {
                if (this.garland == null) {
                    val container = sprite as DisplayObjectContainer
                    val lamp = LampController(container, this.ticker)
                    lamp.setModel(this.newYearMonitor)
                    lamp.setActive(this.play)
                    this.garland = lamp
                }
                continue
            }
            if (sprite.name == "trunk") {
                continue
            }
            // A child with no name is neither garland nor trunk, so it fails here.
            val name = sprite.name
                    ?: throw IllegalStateException("Required value was null.")
            // The match is a case-sensitive prefix test, so "snow" and "snow2" both count. Hidden
            // snow is not kept, so updateLight never tints it.
            if (name.indexOf("snow", 0, false) == 0) {
                sprite.isVisible = visible
                if (visible) {
                    this.snows.add(sprite)
                }
            } else {
                sprites.add(sprite)
            }
        }
        var i = 0
        val l = sprites.size
        while (i < l) {
            val sprite = sprites[i]
            val spray = FirSpray(this, sprite, visible)
            // Each spray gets a random speed in 0.5..1, so the sprays swing out of step.
            spray.speed = RandomUtils.randomFloat(0.5f, 1f)
            spray.amplitude = 2f
            this.sprays.add(spray)
            i++
        }

        this.tick = ObjectEventListener<Any?> {
            val deltaMs = ticker.delta
            val n = sprays.size
            for (j in 0 until n) {
                val spray = sprays[j]
                // Phase advance per frame: speed 1, speedFactor 1 and a 16 ms delta give da = 16,
                // 3.2 degrees, about 0.0559 rad, then divided by DebugFlags.timeScale.
                var da = spray.speed * speedFactor * deltaMs.toFloat()
                val aDeg = da * 0.2
                var aRad = aDeg.toDouble() * PI / 180
                aRad /= DebugFlags.timeScale
                spray.phase = spray.phase + aRad.toFloat()
                // The result is in degrees: amplitude 2 times amplitudeFactor (at most 1) gives a
                // swing of up to ±2 degrees, which FirSpray.setRotation converts to radians.
                var angle = sin(spray.phase.toDouble()) * spray.amplitude * amplitudeFactor.toDouble()
                spray.setRotation(angle.toFloat())
            }
        }
    }

    fun setPlay(value: Boolean) {
        // The early return keeps the tick listener from being added twice.
        if (this.play == value) return
        this.play = value
        this.garland?.setActive(value)
        for (f in this.sprays) {
            f.setPlay(value)
        }
        if (value) {
            this.ticker.changed.add(this.tick)
        } else {
            this.ticker.changed.remove(this.tick)
        }
        validateTimer()
    }

    private fun updateStickForce() {
        val s = windSpeedMs
        // Force grows as 1.2·|s|^1.5: s = 4 gives 1.2·8 = 9.6, and s = -4 gives -9.6 after the
        // sign is restored.
        var force = (1.2f * abs(s).toDouble().pow(1.5)).toFloat()
        if (s < 0f) {
            force = -force
        }
        this.stick.setForce(force)
    }

    private fun validateTimer() {
        var value = this.play
        // Zero wind stops the stick even while playing.
        if (this.windSpeedMs == 0f) value = false
        this.stick.setRunning(value)
    }

    fun dispose() {
        this.stick.dispose()
        this.ticker.changed.remove(this.tick)
        this.garland?.dispose()
        this.garland = null
        for (f in this.sprays) {
            f.dispose()
        }
    }

    fun setWindSpeedMs(value: Float) {
        if (windSpeedMs == value) return
        this.windSpeedMs = value
        val s = abs(value)
        // Maps |wind| over 2..10 m/s onto 0.1..1 for phase speed and 0.2..1 for swing amplitude.
        this.speedFactor = Interpolation.map(s.toFloat(), 2f, 10f, 0.1f, 1f)
        this.amplitudeFactor = Interpolation.map(s.toFloat(), 2f, 10f, 0.2f, 1f)
        validateTimer()
        updateStickForce()
    }

    fun updateLight(baseColorTranform: FloatArray, snowColorTransform: FloatArray, garlandColorTransform: FloatArray, isMat: Boolean) {
        // The trunk is looked up by name hash on each call, not cached at construction.
        val trunkHash = NameHashes.NameHasher.hash("trunk")
        val jPivot = container.children.firstOrNull { it.nameHash == trunkHash }
        DisplayUtil.setColorTransformRecursive(jPivot, baseColorTranform)
        val n = this.snows.size
        var i = 0
        while (i < n) {
            val snow = this.snows[i]
            DisplayUtil.setColorTransformRecursive(snow, snowColorTransform)
            i++
        }
        val n2 = this.sprays.size
        var i2 = 0
        while (i2 < n2) {
            val f = this.sprays[i2]
            f.updateLight(baseColorTranform, snowColorTransform, garlandColorTransform, isMat)
            i2++
        }
        val g = this.garland
        g?.setColorTransform(garlandColorTransform, isMat)
    }
}
