/*
 * A cow actor that sets up its asset, scale and walk values, then loops between waiting and
 * idling. start calls runWander, which runs a DelayScript of 25 to 35 seconds. When that finishes
 * without being cancelled, scheduleIdle plays a random idle. When any idle or walk script finishes
 * without being cancelled, runWander runs again, so the loop lasts until the actor is disposed.
 * computeMotionSpeed turns animation progress into ground speed. The companion's animationNames is
 * indexed by CowIdleScript and CowAnimationBase.
 */
package grandma.cow

import app.animal.action.EndAction
import app.animal.action.PlayAnimationAction
import app.walk.SpineWalkActor
import spine.actor.SpineActor
import landscape2.LandscapeView
import runtime.Clock
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import script.DelayScript
import script.Script
import kotlin.math.pow
import kotlin.random.Random

class AnimalActor(private val view: LandscapeView): SpineWalkActor(view) {
    /**
     * Seeded from the clock on first use.
     */
    private val random: Random by lazy { Random(Clock.now()) }
    private val idleDoneListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(o: Any) {
            // A cancelled script ends the loop here, because no new delay is scheduled.
            if ((o as Script.ScriptEvent).script.isCancelled) return
            scheduleIdle()
        }
    }
    private val walkDoneListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(o: Any) {
            if ((o as Script.ScriptEvent).script.isCancelled) return
            runWander()
        }
    }


    init {
        name = "cow"
        setAssetName("cow")
        setAssetDir("cow")
        assetFiles = arrayOf(
            "cow.skel",
        )
        setAnimationName("walk/default")
        setFlipState(2)
        setScale(0.124999985f)
        walkSpeed = 65f
        stepLength = 1.333f
    }

    override fun computeMotionSpeed(name: String, f: Float): Float {
        // Head-only walk layers add no ground motion.
        if (name.startsWith("walk/default_head")) return 0f
        val t = f.coerceIn(0f, 1f)
        // The two pasture steps move at half walk speed for the first 80% of the animation, then
        // stand still: with walkSpeed 65, speed is 32.5 until t reaches 0.8.
        return if (listOf(animationNames[0], animationNames[1]).contains(name)) {
            if (t < .8f) walkSpeed * .5f else 0f
        } else if (name == "walk/end") {
            // Slows from walkSpeed to 0 along a square curve: at t 0.5 the speed is 65 - 65 * 0.25
            // = 48.75.
            walkSpeed + (-walkSpeed) * t.pow(2)
        } else {
            super.computeMotionSpeed(name, f)
        }
    }

    fun playScript(script: Script) {
        script.finishEvent.add(walkDoneListener)
        runScript(script)
    }

    fun playRandomIdle() {
        // The values 0 to 2 cover the graze, moo and tail variants of CowIdleScript.
        playIdleScript(random.nextInt(3))
    }

    fun playIdleScript(i: Int) {
        // Runs only once the cow's assets are loaded.
        whenLoaded {
            val script: Script = CowIdleScript(this, i)
            script.finishEvent.add(walkDoneListener)
            runScript(script)
        }
    }

    fun playWalkScript() {
        whenLoaded {
            val script: Script = CowBehavior(this)
            script.finishEvent.add(walkDoneListener)
            runScript(script)
        }
    }

    fun start() {
        runWander()
    }

    /** The debug "cow" command: the cow's walk ([CowBehavior]) at once. */
    fun startScript() = playWalkScript()

    /** The debug "test_cow" command: the grazing idle (pasture steps and pinching grass). */
    fun startTestScript() = playIdleScript(0)

    private fun runWander() {
        if (isDisposed) return
        // The delay is between 25000 and 35000 ms; the upper bound is exclusive.
        val delay = DelayScript(random.nextLong(25000L, 35000L))
        delay.ticker = view.getStage().ticker
        delay.finishEvent.add(idleDoneListener)
        runScript(delay)
    }

    private fun scheduleIdle() {
        if (isDisposed) return
        // With idles suppressed nothing else is run, so the wander loop stops here.
        if (!DebugFlags.suppressIdle) {
            playRandomIdle()
        }
    }

    companion object {
        val animationNames: Array<String> = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "idle/head_moo",
            "idle/head_up",
            "idle/tail_1",
            "idle/tail_2",
            "idle/tail_3",
            "idle/tail_4",
        )
    }
}

/**
 * One idle of the cow where it stands, then the script ends: [variant] 0 grazes (two pasture steps
 * and a head pinching grass), 1 lifts its head and moos, 2 flicks its tail.
 */
class CowIdleScript(actor: SpineActor, private val variant: Int) : CowAnimationBase(actor) {
    override fun onInit() {
    }

    override fun doFinish() {
    }

    override fun doStart() {
        prepareSpine()
        val names = AnimalActor.animationNames
        when (variant) {
            0 -> {
                addCommand(PlayAnimationAction(names[0]))
                addCommand(PlayAnimationAction(names[1]))
                addCommand(PlayAnimationAction(names[2]))
            }
            1 -> {
                addCommand(PlayAnimationAction(names[4]))
                // Variant 1 lifts the head first, then plays the moo animation on a MooTrack so
                // that it can fire the sound.
                addCommand(MooTrack(names[3]))
            }
            else -> addCommand(PlayAnimationAction(names[5 + Random.nextInt(4)]))
        }
        // Closes the command list so the script finishes after the last animation.
        addCommand(EndAction())
    }
}
