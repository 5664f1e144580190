/*
 * Drives the cat actor's endless loop of idling and wandering. start runs a random delay script.
 * When that ends uninterrupted, endListener queues RoadWarningBehavior for once the cat stops.
 * When that or any script run through runCatScript or scheduleRandomScript finishes uncancelled,
 * restListener idles again. Cancelling a script breaks the loop until something schedules anew.
 * computeMotionSpeed also tells the walker how fast the body moves during particular animations.
 */
package cat

import spine.actor.SpineActor
import app.walk.SpineWalkActor
import landscape2.LandscapeView
import script.DelayScript
import script.Script
import runtime.Clock
import debug.DebugFlags
import kotlin.math.pow
import kotlin.random.Random
import rs.core.event.ObjectEventListener

class Cat(private val view: LandscapeView) : SpineWalkActor(view) {
    /**
     * Seeded from the clock on first use, which is the first non-fast idle, so idle lengths differ
     * between runs.
     */
    private val personality by lazy { createPersonality() }
    var lastMilkTime = 0L
    var lastBenchTime = 0L
    var lastSceneTime = 0L
    var pose = CatPose.STAND

    init {
        setName("cat")
        setAssetName("cat")
        setAssetDir("cat")
        setAssetFiles(arrayOf("cat.skel"))
        setAnimationName("walk/default")
        setFlipState(2)
        setScale(0.32812497f)
        setWalkSpeed(60f)
        setRunSpeed(400f)
        turnMode = SpineActor.TurnMode.BY_ANIMATION
    }

    // Movement speed while the given animation plays
    override fun computeMotionSpeed(name: String, trackTime: Float): Float {
        // Animations on the tracks layer never move the cat.
        if (name.startsWith("walk/tracks")) return 0f
        val fullDirMask = getWalkSpeed() * getSpeed()
        return when (name) {
            "walk/stop" -> if (trackTime < 0.75f) fullDirMask else 0f
            "run/stop" -> if (trackTime < 0.3f) getRunSpeed() else 0f
            "idle/shakes_off" -> if (trackTime > 0.75f) fullDirMask else 0f
            "idle/turn_back_and_back" -> if (trackTime > 0.8f) fullDirMask else 0f
            "run/run_walk" -> {
                // This is the smoothstep of trackTime, taken to the cube root, and it blends from
                // run speed down to walk speed. At trackTime 0.5 with speed 1: rt is 0.5 and rt2
                // is about 0.794, so 400 + (60 − 400) × 0.794 ≈ 130.
                val rt = trackTime * trackTime * (3 - 2 * trackTime)
                val rt2 = rt.pow(0.33333334f)
                val k = getRunSpeed()
                k + (fullDirMask - k) * rt2
            }
            else -> return super.computeMotionSpeed(name, trackTime)
        }
    }

    private fun createPersonality(): Random {
        return Random(Clock.now())
    }

    /**
     * Runs [action] once the cat stands still: at once (when loaded) with no script moving it,
     * else when the running script ends.
     */
    private fun afterStop(action: (SpineActor) -> Unit) {
        val current = script
        if (current == null || !current.isRunning) {
            whenLoaded(action)
            return
        }
        // addListenerOnce makes the action fire for this finish only, not for later runs of the
        // same script.
        current.onFinish.addListenerOnce(ObjectEventListener<Any?> { whenLoaded(action) })
    }

    private fun scheduleScript(script: Script) {
        afterStop { _ ->
            script.onFinish.add(restListener)
            runScript(script)
        }
    }

    // The idle delay is over: go wandering
    private val endListener = object : ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            // A cancelled delay does not start a wander. Whoever cancelled it owns the cat's next
            // move.
            if (value.script.isCancelled) return
            onIdleFinished()
        }
    }

    // A script is over: idle again
    private val restListener = object : ObjectEventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            if (value.script.isCancelled) return
            scheduleIdle()
        }
    }

    private fun runWanderScript(cat: Cat, actor: SpineActor) {
        val script = WalkRunBehavior(cat)
        script.onFinish.add(restListener)
        cat.runScript(script)
    }

    /**
     * Runs a walk-or-run wander after the current script. Its restListener returns the cat to
     * idling.
     */
    fun scheduleRandomScript() {
        afterStop { actor -> runWanderScript(this, actor) }
    }

    private fun scheduleIdle() {
        if (isDisposed) return
        // nextLong returns a value from 1000 inclusive up to 5000 exclusive, in milliseconds. Fast
        // mode always uses 1 second.
        val script = DelayScript(if (!DebugFlags.fastMode) personality.nextLong(1000L, 5000L) else 1000L)
        script.ticker = view.renderer.timeline
        script.onFinish.add(endListener)
        runScript(script)
    }

    private fun onIdleFinished() {
        if (isDisposed) return
        scheduleWander()
    }

    /**
     * Starts the script at once without waiting for the current one. Idling resumes once it
     * finishes uncancelled.
     */
    fun runCatScript(script: Script) {
        script.onFinish.add(restListener)
        runScript(script)
    }

    fun scheduleWander() {
        scheduleScript(RoadWarningBehavior(this))
    }

    fun start() {
        // In static mode, the loop never starts and the cat stays where it is.
        if (DebugFlags.staticMode) return
        scheduleIdle()
    }
}
