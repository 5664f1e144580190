/*
 * Makes a small vessel sink. Its SinkingTicker adds a shrinking offset to the hull, starts the
 * vessel after a delay, and then tilts, bobs and slows it until it finishes. The ship builds a
 * splash effect on the render thread after it is added. It creates a paused sinking sound when it
 * joins the stage and destroys that sound when it leaves.
 */
package duck

import duck.Vessel.Companion.Info
import graphics.math.Vec2
import rs.lib.mp.math.Vector2
import app.ocean.OceanLifePart
import app.ocean.WaterSplashEffect
import app.task.Sound
import app.task.SoundFactory
import runtime.Clock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SinkingShip(life: OceanLifePart, symbolName: String, info: Info): SmallDuck(life, symbolName, info) {
    companion object

    private var sound: Sound? = null

    private lateinit var splash0: WaterSplashEffect

    init {
        reflectionEnabled = true
    }

    private fun setupSplash() {
        val splash = WaterSplashEffect(context.stage.renderer, this)
        this.splash0 = splash
        addChild(splash)
        splash.setRateFactor(200f)
        splash.particles.timeScale = 1f
        splash.setSizeFactor(1f)
        splash.particles.setAngles(0f, 45f)
        splash.particles.alpha = 0.7f
    }

    override fun start(level: Int) {
        // Only the first call, while started is still false, turns off normal motion and asks the
        // sound to loop.
        if (!started) {
            motionEnabled = false
            sound?.let {
                it.setLooping(true)
            }
        }
        super.start(level)
    }

    override fun doAdded() {
        super.doAdded()
        context.stage.renderer.runOnRenderThread { setupSplash() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val sound = SoundFactory.create(checkNotNull(checkNotNull(landscapeView.landscapeContext).soundManager), "sound/ocean/ys_sinking.ogg")
        sound.setMuted(false)
        sound.setPan(0.4f)
        // pause() only begins loading; start()'s setLooping(true) is the play request (Sound.play).
        sound.pause()
        this.sound = sound
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sound?.destroy()
        sound = null
    }

    override fun createMotion(): Vessel.Motion = SinkingTicker(this)

    class SinkingTicker(private val vessel: SinkingShip): Vessel.Motion(vessel) {

        private var t0 = 0f
        private var threshold = 1f


        override fun tick(dt: Long) {

            t0 += dt * 0.001f

            val t = Clock.now()
            val size= actor.height / actor.scale
            vessel.splash0.time = t0
            applySwim(dt, t, size)

            // factor1 rises from 0 to 1 over the first 3 s of t0. The added offset is a full size
            // at t0 = 0, a quarter of a size at 1.5 s, and zero from 3 s on.
            val factor1 = min(max(t0 / 3f, 0f), 1f)
            actor.content.y += (1f - factor1).pow(2) * size

            if (vessel.started) {
                applyTransportMode(t, size)
            } else {
                // The vessel is started once t0 passes half the threshold. The threshold is 1
                // until doStart() sets it to offscreenSpan.
                if (t0 > threshold * 0.5f) {
                    vessel.start(1)
                }
            }

            if (vessel.reflectionEnabled) {
                // The actor's screen position is divided by the view's width and height to give
                // view-relative coordinates for the reflection.
                val point = Vec2(actor.screenX, actor.screenY)
                point.values[0] /= vessel.life.water.landscapeView.viewWidth
                point.values[1] /= vessel.life.water.landscapeView.viewHeight
                reflectionHandle.updateTouch(vessel.life.water, Vector2(point.values[0], point.values[1]), lastUpdateX)
            }
        }

        override fun applyTransportMode(t: Long, size: Float) {
            val s = vessel.sound
            // While the sound plays, its duration is used as the time. Otherwise the time is the
            // number of seconds since startTime.
            val time: Float = if (s != null && s.isPlaying()) {
                checkNotNull(vessel.sound).duration
            } else {
                (t - vessel.startTime) * 0.001f
            }
            // The splash starts once time passes 0.8 s. The ticker finishes once time passes 3 s,
            // where factor1 exceeds 2.
            if (time > 0.8f) {
                if (!vessel.splash0.isActive) vessel.splash0.start()
            }
            val factor1 = time / 1.5f
            if (factor1 > 2f) {
                finish()
                return
            }
            val normalized = min(factor1, 1f)
            // At time 0.375 s, factor1 is 0.25, factor2 is 0.5 and angle is 1.25π. From 1.5 s on,
            // normalized and factor2 stay at 1, so s0 = sin(2.5π) × 1.8 = 1.8 and vx is zero.
            val factor2 = sqrt(normalized.toDouble()).toFloat()
            // Tilt and bob of the hull while it goes under
            val angle = PI * 5 * factor2 / 2
            val tilt = cos(angle) * (PI * 5) * factor2 / 4 + sin(angle)
            val s0 = sin(PI.toFloat() * factor2 * 2.5f) * normalized * 1.8f
            actor.content.y += s0 * size
            actor.content.rotation += tilt.toFloat() * 0.5f * factor2
            actor.vx = vessel.velocity * (1f - normalized)
        }

        override fun doStart() {
            super.doStart()
            // From here, the not-started branch of tick compares t0 with half of offscreenSpan.
            threshold = vessel.offscreenSpan
        }
    }

}
