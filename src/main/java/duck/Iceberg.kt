/*
 * Animates a floating object that tips over and breaks apart. Its symbol must hold "front" and
 * "back" containers, and each of those must hold "body" and "light" sprites. The constructor finds
 * these four sprites. refreshVisuals tints both bodies by depth and shows the lights only in the
 * dark. The controller stores the back sprites' start positions and prepares a paused sound in
 * onStart. tick then waits for the linked iceberg to come close, starts both objects, and runs a
 * keyframed timeline until finish.
 */
package duck

import runtime.Clock
import app.ocean.OceanLandscape
import app.ocean.OceanLifePart
import app.task.Sound
import app.task.SoundFactory
import app.time2.NameHashes
import graphics.math.CurveMath
import graphics.math.Vec2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
import kotlin.math.cos
import kotlin.math.sin

class Iceberg(
    life: OceanLifePart,
    symbolName: String,
    info: Vessel.Companion.Info,
) : SmallDuck(life, symbolName, info) {

    /**
     * Must be set before the controller's first tick, because tick reads its worldX and starts it.
     * An unset lateinit throws.
     */
    lateinit var iceberg: Vessel

    /**
     * Index 0 is the front sprite and index 1 is the back sprite. Only index 1 is moved apart by
     * the animation.
     */
    private val bodySprites: Array<TextureDisplayObject>
    private var lightSprites: Array<TextureDisplayObject>

    init {
        val root = content as DisplayObjectContainer
        // Each lookup throws if the named child is missing, so a wrong symbol fails here at
        // construction.
        val front = (root.children.firstOrNull { it.nameHash == NameHashes.hash("front") }
            ?: error("Required value was null.")) as DisplayObjectContainer
        val back = (root.children.firstOrNull { it.nameHash == NameHashes.hash("back") }
            ?: error("Required value was null.")) as DisplayObjectContainer

        val bodyName = NameHashes.hash("body")
        val bodyFront = (front.children.firstOrNull { it.nameHash == bodyName }
            ?: error("Required value was null.")) as TextureDisplayObject
        val bodyBack = (back.children.firstOrNull { it.nameHash == bodyName }
            ?: error("Required value was null.")) as TextureDisplayObject
        bodySprites = arrayOf(bodyFront, bodyBack)

        val lightName = NameHashes.hash("light")
        val lightFront = (front.children.firstOrNull { it.nameHash == lightName }
            ?: error("Required value was null.")) as TextureDisplayObject
        val lightBack = (back.children.firstOrNull { it.nameHash == lightName }
            ?: error("Required value was null.")) as TextureDisplayObject
        lightSprites = arrayOf(lightFront, lightBack)

        // The width is widened after setup, and tick uses 0.54 of this widened width as its
        // trigger distance.
        width *= 1.9f
    }

    override fun refreshVisuals() {
        for (i in 0..1) {
            // Both halves get the same tint from worldZ, and the tint is applied right after it is
            // requested.
            context.updateColorTransform(bodySprites[i].requestColorTransform(), worldZ)
            bodySprites[i].applyColorTransform()
            lightSprites[i].isVisible = context.ambientLight.isDark()
        }
    }

    override fun createMotion(): Motion {
        return IcebergController(this)
    }

    class IcebergController(
        private val vessel: Iceberg,
    ) : Vessel.Motion(vessel) {
        /**
         * Set only in onStart, so applyTransportMode depends on onStart having run first.
         */
        private lateinit var backInitPos: Vec2
        private lateinit var backLightsInitPos: Vec2

        private var wave: Sound? = null

        override fun onStop() {
            super.onStop()
            // Stops and releases any held wave and drops it, so a second stop does nothing.
            wave?.destroy()
            wave = null
        }

        override fun onStart() {
            super.onStart()
            val backSprite = vessel.bodySprites[1]
            backInitPos = Vec2(backSprite.x, backSprite.y)
            val backLightSprite = vessel.lightSprites[1]
            backLightsInitPos = Vec2(backLightSprite.x, backLightSprite.y)

            val landscape = vessel.life.landscape as OceanLandscape
            // With no result file, onStart returns early and wave stays null. The later safe calls
            // on wave then do nothing.
            val waveUrl = landscape.resultFile?.path ?: return
            // Objects deeper than worldZ 760 get a pan of 0.2, and nearer ones get 0.5.
            val mult = if (vessel.worldZ > 760) 0.2f else 0.5f
            val soundContext = vessel.landscapeView.landscapeContext ?: error("Required value was null.")
            val manager = soundContext.soundManager ?: error("Required value was null.")
            var wave = SoundFactory.create(manager, waveUrl)

            wave.setMuted(false)
            wave.setPan(mult)
            // The sound stays paused here, and tick switches looping on only when the break-up
            // begins.
            wave.pause()
            this.wave = wave
        }

        override fun tick(dt: Long) {
            val timeS = Clock.now()
            // The amplitude is the unscaled height. For example, height 50 at scale 0.5 gives 100.
            val baseAmp = actor.height / actor.scale
            applySwim(dt, timeS, baseAmp)
            if (vessel.started) {
                applyTransportMode(timeS, baseAmp)
            } else {
                // Starts once the iceberg is close enough; the iceberg is pushed back
                if ((vessel.iceberg.worldX - actor.worldX) * actor.directionSign < actor.width * 0.54f) {
                    vessel.start(1)
                    vessel.iceberg.start(1)
                    // Reversing the velocity and keeping 30% makes the iceberg drift back. For
                    // example, vx 10 becomes -3.
                    vessel.iceberg.vx *= -0.3f
                    vessel.iceberg.velocity *= -0.3f

                    wave?.setLooping(true)
                }
            }
        }

        // Keyframed tilt and break-up of the hull; the timeline follows the sound while it plays
        override fun applyTransportMode(timeS: Long, baseAmplitude: Float) {
            // While the sound plays, time is taken from its duration. For example, duration 4
            // gives 4 * 1.01 + 0.1 = 4.14. Otherwise, elapsed milliseconds since startTime are
            // turned into seconds.
            var timeS = if (wave?.isPlaying() == true) {
                checkNotNull(wave).duration * (1 + .01f) + 0.1f
            } else {
                ((timeS - vessel.startTime)) * 0.001f
            }

            val amplitude = 0.5f * baseAmplitude
            // Time is mapped onto a 20-second timeline. Past 1.1, which is 22 seconds, the motion
            // finishes.
            timeS /= 20.0f
            if (timeS > 1.1f) {
                finish()
                return
            }
            val t0 = CurveMath.smoothstep(0.1139f, 0.62862f, timeS)
            val bezier = CurveMath.bezierEase(Vec2(0.26f, 0.01f), Vec2(0.49f, 0.28f), t0)
            val bx = 0.33f * bezier
            // The tilt in radians is up to 7 degrees from the eased ramp, plus up to 60 degrees
            // added between timeline points 0.50 and 0.94.
            val a = bezier * 7.0f * 0.017453292f + CurveMath.smoothstep(0.502896f, 0.937054f, timeS) * 60.0f * 0.017453292f

            var t4 = CurveMath.smoothstep(0.67467886f, 0.8902013f, timeS)
            val dx = CurveMath.bezierEase(Vec2(0.82f, -0.05f), Vec2(0.6f, 1.45f), t4)
            val b = -bx * dx
            // t4 is reused as the back half's rotation, which is minus the tilt, scaled by the
            // second ease.
            t4 = -a * dx

            val t5 = CurveMath.smoothstep(0.6840494f, 0.84334856f, timeS)
            // The product of sines gives a flicker in [-1, 1], and 2*t5-1 ramps from -1 to 1. So
            // the lights are mostly on early and off after about 0.84. They stay off unless the
            // ambient light is dark.
            val lightsActive = ((sin(337.0f * timeS) * cos(310.0f * timeS) * sin(270.0f * timeS) + (2 * t5 - 1) < 0f)
                    && vessel.context.ambientLight.isDark())
            vessel.lightSprites[0].isVisible = lightsActive
            vessel.lightSprites[1].isVisible = lightsActive
            // k rises from 0 to 1 over the last part of the timeline, and squared it adds up to 45
            // degrees. For example, k = 0.5 gives 11.25 degrees.
            val k = CurveMath.inverseLerpClamped(timeS, 0.84334856f, 1.0f)
            val kSquared = k * k
            val tilt = kSquared * 45.0f * 0.017453292f
            val fullT4 = t4 + tilt

            // The edges are given high to low, so this factor falls as timeS rises toward 0.115,
            // which fades out the horizontal speed early.
            val swaySign = CurveMath.smoothstep(0.11498297f, 0.0f, timeS)
            vessel.vx = vessel.velocity * swaySign

            // The vertical lift b is combined with a drop that grows with k. The drop is
            // counter-rotated by the tilt, converted to degrees by 57.29578.
            val backOffset = Vec2(0f, b * amplitude)
                .add(Vec2(0f, (kSquared * k + k * 0.2f) * 2.0f * amplitude).rotateDegrees(-(tilt * 57.29578f)))

            // Each frame starts from the stored start position, so offsets never add up over
            // frames.
            var pos = backInitPos.add(backOffset)
            pos = pos.rotateDegrees(57.29578f * fullT4)
            vessel.bodySprites[1].x = pos.values[0]
            vessel.bodySprites[1].y = pos.values[1]
            vessel.bodySprites[1].rotation = fullT4

            var lightPos = backLightsInitPos.add(backOffset)
            lightPos = lightPos.rotateDegrees(57.29578f * fullT4)
            vessel.lightSprites[1].x = lightPos.values[0]
            vessel.lightSprites[1].y = lightPos.values[1]
            vessel.lightSprites[1].rotation = fullT4

            // The whole object bobs by bx times amplitude around baseY and rotates by a.
            vessel.content.y = baseY + bx * amplitude
            vessel.content.rotation = a
        }
    }
}
