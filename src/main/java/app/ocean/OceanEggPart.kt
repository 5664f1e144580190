/*
 * Animates one egg actor in the ocean life container through a loop of DIVE, RISE, FLOAT, SINK and
 * back to DIVE. onAttach builds the egg view, adds it and its reflection, and connects tick to the
 * renderer ticker; onDetach undoes all three. Each tick first applies bobbing and tilt. It then
 * advances riseProgress or phaseTimer for the current phase and switches phase when that value
 * runs out. riseProgress lowers the egg content by up to one actor height: 1 means a whole height
 * below baseY, and 0 means at baseY.
 */
package app.ocean

import app.layers.RandomUtils
import graphics.math.Vec2
import landscape2.LandscapePart
import landscape2.LandscapeReflection
import rs.lib.mp.pixi.Rect2
import kotlin.math.PI
import kotlin.math.sin

class OceanEggPart : LandscapePart() {
    enum class Phase {
        SINK,
        RISE,
        FLOAT,
        DIVE
    }

    /**
     * Resting y of the egg content, half the egg height, set in onAttach.
     */
    private var baseY = 0f
    /**
     * Ranges 0..1 and is clamped at both ends by the SINK and RISE branches.
     */
    private var riseProgress = 0f
    /**
     * Milliseconds left in the DIVE or FLOAT phase, reduced by the ticker delta.
     */
    private var phaseTimer = 0L
    lateinit var actor: EggView
    lateinit var reflection: LandscapeReflection.ReflectionItem
    /**
     * Starting in DIVE means the first appearance waits for a dive timer.
     */
    private var phase = Phase.DIVE
    val life get() = (landscape as OceanLandscape).life
    private val landscapeReflection get() = (landscape as OceanLandscape).reflection

    /**
     * The egg waits 1000–4000 ms fully lowered (riseProgress 1), so the next RISE starts from the
     * bottom.
     */
    private fun resetDiveTimer() {
        riseProgress = 1f
        phaseTimer = RandomUtils.interpolateLong(1000, 4000)
    }

    private fun startFloatTimer() {
        riseProgress = 0f
        phaseTimer = RandomUtils.randomFloat(500f, 1500f).toLong()
    }

    private fun setPhase(phase: Phase) {
        this.phase = phase
        if (phase == Phase.DIVE) {
            resetDiveTimer()
        }
        if (phase == Phase.FLOAT) {
            startFloatTimer()
        }
    }

    /**
     * Picks a random worldZ and an x at least one actor width inside both screen edges, converted
     * to container coordinates; for example, edges 0 and 800 with width 40 give x in 40..760.
     */
    private fun placeActor() {
        val actor = actor
        actor.worldZ = RandomUtils.randomFloat(70f, 150f)
        val leftEdge = life.container.globalToLocal(Vec2(0f, 0f)).values[0]
        val rightEdge = life.container.globalToLocal(Vec2(landscapeView.viewWidth.toFloat(), 0f)).values[0]
        actor.screenX = RandomUtils.randomFloat(leftEdge + actor.width, rightEdge - actor.width)
    }

    private fun tick(millis: Long) {
        // Throws IllegalStateException if a tick arrives while the actor is not in a container.
        check(actor.parent != null)
        val dt = context.renderer.ticker.deltaMs
        val m = context.renderer.ticker.currentTime

        // Slow gentle bobbing (2s period, small amplitude)
        val f1 = ((m % 2000).toFloat()) * PI.toFloat() / 2000f
        actor.content.y = baseY + actor.height * 0.05f * sin(f1) + riseProgress * actor.height

        // Very gentle tilt oscillation (3s period, barely perceptible)
        val f2 = ((m % 3000).toFloat()) * (2 * PI).toFloat() / 3000f
        actor.content.rotation = sin(f2) * (PI / 32).toFloat()

        when(phase) {
            Phase.SINK -> {
                // Sinking accelerates; at riseProgress 0 a 16 ms frame adds 0.0032, and at 0.5 it
                // adds six times that.
                riseProgress += dt * (1 + 10 * riseProgress) / 5000f
                if (riseProgress > 1f) {
                    riseProgress = 1f
                    actor.visible = false
                    setPhase(Phase.DIVE)
                    return
                }
            }
            Phase.RISE -> {
                // Rising is linear and takes 3 s from 1 to 0.
                riseProgress -= dt / 3000f
                if (riseProgress < 0f) {
                    riseProgress = 0f
                    setPhase(Phase.FLOAT)
                    return
                }
            }
            Phase.FLOAT -> {
                phaseTimer -= dt
                if (phaseTimer < 0) {
                    phaseTimer = 0
                    setPhase(Phase.SINK)
                    return
                }
            }
            Phase.DIVE -> {
                phaseTimer -= dt
                if (phaseTimer < 0) {
                    phaseTimer = 0
                    // The egg reappears only after being moved to a new random x and depth.
                    actor.visible = true
                    placeActor()
                    setPhase(Phase.RISE)
                    return
                }
            }
        }
    }

    override fun onDetach() {
        rs.core.print("OceanEggPart.doDetach()")
        if (actor.parent != null) {
            life.container.removeChild(actor)
        }
        context.renderer.ticker.onTick.disconnectFunction(::tick)
        landscapeReflection.removeReflection(reflection)
    }

    override fun onAttach() {
        rs.core.print("OceanEggPart.doAttach()")
        val egg = context2.pelsaLix.getEgg(15)
        val eggView = EggView(egg, view)
        eggView.name = "egg1"
        eggView.rotation = 0f
        eggView.scale = 2f
        val k = 2
        // The clip is built before height is set to 35.8, so it uses the original size: twice the
        // width, centred on x 0, covering the full height above y 0.
        eggView.clipRect = Rect2(-eggView.width.toFloat() * k / 2, -eggView.height.toFloat(), k * eggView.width.toFloat(), eggView.height.toFloat())
        eggView.height = 35.8f
        baseY = eggView.height * 0.5f
        eggView.content.y = baseY
        actor = eggView
        life.container.addChild(actor)
        reflection = LandscapeReflection.ReflectionItem(actor)
        reflection.scale = 0.4f
        landscapeReflection.addReflection(reflection)

        context.renderer.ticker.onTick.connectFunction(::tick)
        // Re-arms the dive wait on attach; any other phase resumes with its current values.
        if (phase == Phase.DIVE) {
            resetDiveTimer()
        }
    }
}
