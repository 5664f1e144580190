/*
 * Drives the village dog as a spine walk actor through a loop of scripts. start() runs a
 * DelayScript; its uncancelled finish loads and runs a DogScript with a random variant 0–4, whose
 * uncancelled finish schedules the next delay, until a script is cancelled or the actor is
 * disposed. onAnimationEvent rebuilds the tail (track 1) and head or walk (track 2) layers for
 * each track-0 clip, and computeMotionSpeed turns clip progress into ground speed.
 */
package app.behavior

import spine.actor.AnimationData
import app.village.ScriptBase2
import app.walk.SpineWalkActor
import graphics.math.CurveMath
import landscape2.LandscapeView
import runtime.Clock
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.DelayScript
import script.Script
import script.Script.ScriptEvent
import spine.actor.SpineActor
import kotlin.random.Random

class DogActor(private val view: LandscapeView, body: DisplayObject) : SpineWalkActor(view, body) {
    constructor(view: LandscapeView) : this(view, SpineObject(view.getRenderer(), view.getLandscape().getSpineManager()))

    /**
     * Hooked onto each DelayScript from scheduleNextScript; a cancelled delay ends the loop
     * instead of starting a random bench script.
     */
    private val idleEndListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        fun handleEvent(event: ScriptEvent) {
            if (!event.script.cancelled) {
                onIdleScriptEnd(this@DogActor)
            }
        }

        override fun onEvent(event: Any) {
            handleEvent(event as ScriptEvent)
        }
    }
    /**
     * Hooked onto every script started through this class; an uncancelled finish schedules the
     * next delay.
     */
    private val scriptEndListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        fun handleEvent(event: ScriptEvent) {
            if (!event.script.cancelled) {
                onWalkScriptEnd(this@DogActor)
            }
        }

        override fun onEvent(event: Any) {
            handleEvent(event as ScriptEvent)
        }
    }
    var lastEventTime: Long = 0
    /**
     * When true the tail is always tail_happy at time scale 1, and head layers come from the calm
     * set (head_2, head_barks, head_breath).
     */
    var calm = false
    /** Set while the dog fetches the stick. */
    var isFetching = false
    /** When the dog last played with the people on the bench. */
    var lastBenchTime = 0L
    /**
     * Backing flag of headAllowed: when false, playHeadTrack stops track 2, playWalkTrack leaves
     * it alone, and both still fade out track 1.
     */
    var timeCheckEnabled = true

    /** Whether head and walk layer clips may start (the fetch holds them while it turns). */
    var headAllowed: Boolean
        get() = timeCheckEnabled
        set(value) {
            timeCheckEnabled = value
        }
    /**
     * Created on first use and seeded with Clock.currentTime(); it sets delay lengths and the
     * random bench variant.
     */
    private val random by lazy {
        createRandom()
    }
    
    /**
     * Each write puts this value fourth of eight in the "Stick-stick" slot's colour transform
     * (first three 1, rest 0); above 0.5 the head choosers pick head_stick.
     */
    var stickAlpha = 0f
    set(value) {
        field = value
        spineObject.setSlotColorTransform("Stick-stick", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    /**
     * Scale 0.09374999 must stay in step with DogScript.onEnter, whose check fails on any other
     * value; walkSpeed 130 and runSpeed 420 feed computeMotionSpeed.
     */
    init {
        setAnimationName("walk/default")
        setName("dog")
        assetName = "dog"
        setAssetDir("dog")
        setAssetFiles(arrayOf("dog.skel"))
        setFlipState(2)
        scale = 0.09374999f
        walkSpeed = 130f
        runSpeed = 420f
    }

    /**
     * Throws ClassCastException if the running script is not a ScriptBase2.
     */
    private val villageScript get() = this.script as ScriptBase2

    /**
     * Reacts only to track 0, choosing tail and head layers to suit the clip named in
     * trackNames[0].
     */
    override fun onAnimationEvent(trackIndex: Int, animationData: AnimationData, trackEntry: SpineTrackEntry?) {
        val scriptBase2 = this.villageScript
        if (trackIndex != 0) return
        // Skips re-layering when the event belongs to the current track-0 entry while track 2
        // plays, or when the clip is queued.
        if (trackEntry == this.trackEntries[0] && scriptBase2.isTrackPlaying(2)) return
        if (animationData.queue) return
        // Listeners on the old layer entries, such as the one playWalkTrack installs, are detached
        // before new layers are chosen.
        this.trackEntries[2]?.removeListener()
        this.trackEntries[1]?.removeListener()
        // The second value becomes track 1's time scale; a non-calm pick of tail_happy runs at 0.4
        // to 0.6.
        var pair = if (this.calm) {
            Pair("idle/tracks/tail_happy", 1f)
        } else {
            listOf(
                Pair("idle/tracks/tail_1", 1f),
                Pair("idle/tracks/tail_2", 1f),
                Pair("idle/tracks/tail_happy", 0.4f + Random.nextFloat() * 0.2f)
            ).random()
        }
        val pair2 = if (this.stickAlpha > 0.5f) {
            Pair("idle/tracks/head_stick", true)
        } else if (this.calm) {
            listOf(Pair("idle/tracks/head_2", false), Pair("idle/tracks/head_barks", false), Pair("idle/tracks/head_breath", false)).random()
        } else {
            listOf(Pair(scriptBase2.spineActor.animationPrefix + "/tracks/default_head", false), Pair("idle/tracks/head_barks", false)).random()
        }
        // Walking clips get a walk layer; the mix is passed on as playWalkTrack's timeOffset.
        if (setOf("run/run_walk", "walk/default", "walk/stay").contains(this.trackNames[0])) {
            playWalkTrack(animationData.mix)
        } else if (setOf("run/walk_run", "run/default").contains(this.trackNames[0])) {
            playHeadTrack(animationData.mix)
        } else if (this.trackNames[0] in setOf("walk/start", "walk/end", "run/start", "run/end", "run/walk_run", "run/run_walk")) {
            if (this.stickAlpha > 0.5f) {
                scriptBase2.playTrack(2, AnimationData(pair2.first, pair2.second, false, animationData.forced, 0f, animationData.mix))
            }
        } else if (this.trackNames[0].startsWith("idle/") && !this.trackNames[0].startsWith("idle/new")) {
            scriptBase2.playTrack(1, AnimationData(pair.first, true, false, animationData.forced, 0f, animationData.mix))
            // A NaN or infinite mix is replaced by a fixed fade: 0.3 here, 0.2 for the jump and
            // 0.35 for the cases below.
            scriptBase2.stopTrack(2, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.3f else animationData.mix)
            this.trackEntries[1]?.let { trackEntry2 ->
                trackEntry2.timeScale = pair.second
            }
        } else {
            // ANIMATIONS[0] is "jump/default". It drops the tail and plays ANIMATIONS[1]
            // as the head layer, so the array order matters.
            if (this.trackNames[0] == ANIMATIONS[0]) {
                scriptBase2.stopTrack(1, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.2f else animationData.mix)
                scriptBase2.playTrack(2, AnimationData(ANIMATIONS[1], false, false))
            } else {
                // Other clips: walk/turn and run/turn drop both layers; everything else drops only
                // track 2 and keeps the tail.
                if (!this.trackNames[0].startsWith("walk/turn")) {
                    if (this.trackNames[0] == "run/turn") {
                        scriptBase2.stopTrack(1, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.35f else animationData.mix)
                        scriptBase2.stopTrack(2, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.35f else animationData.mix)
                        return
                    }
                    scriptBase2.stopTrack(2, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.35f else animationData.mix)
                    return
                }
                scriptBase2.stopTrack(1, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.35f else animationData.mix)
                scriptBase2.stopTrack(2, if (animationData.mix.isInfinite() || animationData.mix.isNaN()) 0.35f else animationData.mix)
            }
        }
    }

    /**
     * Plays the head clip on track 2 only when getBehaviourSpeed() strictly exceeds the clip
     * duration divided by speedScale × getTrackSpeed(2, clip) and timeCheckEnabled is set;
     * otherwise it fades track 2 out. Track 1 fades out in 0.1 either way.
     */
    private fun playHeadTrack(mix: Float) {
        val scriptBase2 = this.villageScript
        val pair = if (this.stickAlpha > 0.5f) {
            Pair("idle/tracks/head_stick", true)
        } else if (this.calm) {
            Pair(HEAD_TRACKS.random(), false)
        } else {
            listOf(Pair(scriptBase2.spineActor.animationPrefix + "/tracks/default_head", false), Pair("idle/tracks/head_barks", false)).random()
        }
        val scriptBase22 = this.villageScript
        // Example: duration 1.5, speedScale 1 and track speed 0.5 give a threshold of 3, so a
        // behaviour speed of 3 fails here but passes the >= test in playWalkTrack.
        val shouldPlay = scriptBase22.getBehaviourSpeed() > this.spineObject.state.getAnimationDuration(pair.first) / (scriptBase22.speedScale * scriptBase22.getTrackSpeed(2, pair.first)) && this.timeCheckEnabled
        val scriptBase23 = this.villageScript
        if (shouldPlay) {
            scriptBase23.playTrack(2, AnimationData(pair.first, pair.second, false, false, 0f, mix))
        } else {
            scriptBase23.stopTrack(2, if (mix.isInfinite() || mix.isNaN()) 0.1f else mix)
        }
        this.villageScript.stopTrack(1, 0.1f)
    }

    /**
     * Uses the same timing test as playHeadTrack, but with >= and a walk-track pool when not calm,
     * and it leaves track 2 as it is when the test fails.
     */
    private fun playWalkTrack(timeOffset: Float = Float.NaN) {
        val scriptBase2 = this.villageScript
        val pair = if (this.stickAlpha > 0.5f) {
            Pair("idle/tracks/head_stick", true)
        } else if (this.calm) {
            Pair(HEAD_TRACKS.random(), false)
        } else {
            Pair(WALK_TRACKS.random(), false)
        }
        val scriptBase22 = this.villageScript
        val shouldPlay = scriptBase22.getBehaviourSpeed() >= (this.spineObject.state.getAnimationDuration(pair.first) / (scriptBase22.speedScale * scriptBase22.getTrackSpeed(2, pair.first))) && this.timeCheckEnabled
        val scriptBase23 = this.villageScript
        if (shouldPlay) {
            val trackEntry = scriptBase23.playTrack(2, AnimationData(pair.first, pair.second, false, false, 0f, timeOffset))
            // Track events go to onTrackEvent, which re-runs this method with the default NaN
            // offset, but only for track 3.
            trackEntry?.setListener { state, track, entry, event -> onTrackEvent(this, state, track, entry, event) }
        }
        this.villageScript.stopTrack(1, 0.1f)
    }

    /**
     * The script is created inside the loadThen callback; preferredId becomes the DogScript
     * variant, and the script's finish rejoins the delay loop.
     */
    fun playBenchScript(preferredId: Int) {
        loadThen { createBenchScript(this, preferredId, it) }
    }

    fun playPlayScript() {
        loadThen { createPlayScript(this, it) }
    }

    fun playRandomIdle() {
        playBenchScript(-1)
    }

    /**
     * Does nothing after disposal; otherwise it runs a DelayScript on the renderer's timeline
     * whose uncancelled finish calls runRandomIdle.
     */
    private fun scheduleNextScript() {
        if (isDisposed) return
        val delay = DelayScript(if (!DebugFlags.isDebug) {
            this.random.nextLong(1000L, 5000L)
        } else {
            1000L
        })
        delay.ticker = this.view.renderer.timeline
        delay.finishEvent.add(this.idleEndListener)
        runScript(delay)
    }

    private fun runRandomIdle() {
        if (!isDisposed) {
            loadThen { createRandomBenchScript(this, it) }
        }
    }

    /**
     * Maps a clip name and its progress to ground speed; progress is clamped to 0..1 except in the
     * turn_walking_start case, which reads the raw value.
     */
    override fun computeMotionSpeed(animationName: String, progress: Float): Float {
        val progress2 = progress.coerceIn(0f, 1f)
        return if (animationName == "walk/start") {
            // Square-root ease-in: at progress 0.25 the speed is 130 × 0.5 = 65.
            this.walkSpeed * kotlin.math.sqrt(progress2)
        } else if (animationName == "walk/end") {
            // Full walk speed until about 89% of the clip, then it falls toward 0 as progress goes
            // from 0.8929 to 1.
            if (progress2 < 0.89285713f) {
                this.walkSpeed
            } else {
                (0f - this.walkSpeed) * CurveMath.inverseLerpClamped(progress2, 0.89285713f, 1f) + this.walkSpeed
            }
        } else if (animationName == "run/end") {
            // Before 0.8333 the speed blends from runSpeed to walkSpeed over the first 0.3056 of
            // progress (275 at 0.1528); after that, walkSpeed falls toward 0.
            if (progress2 < 0.8333333f) {
                (this.walkSpeed - this.runSpeed) * CurveMath.inverseLerpClamped(progress2, 0f, 0.30555555f) + this.runSpeed
            } else {
                (0f - this.walkSpeed) * CurveMath.inverseLerpClamped(progress2, 0.8333333f, 1f) + this.walkSpeed
            }
        } else if (animationName == "walk/stay") {
            0f
        } else if (animationName == ANIMATIONS[0]) {
            // The jump takes its time scale from the track-0 entry (IllegalStateException if there
            // is none): run speed for the first 0.3636 of progress, then walk speed.
            val trackEntry = this.trackEntries[0] ?: error("Required value was null.")
            val timeScale = trackEntry.timeScale
            if (progress2 < 0.36363637f) {
                this.runSpeed * timeScale
            } else {
                this.walkSpeed * timeScale
            }
        } else if (animationName == "entrance_script/start_run") {
            // Entrance clips move at a fixed 40 whatever walkSpeed is; turn_walking_start goes
            // linearly from 40 to 0 and turns negative if progress passes 1.
            40f
        } else if (animationName == "entrance_script/run") {
            40f
        } else if (animationName == "entrance_script/end_run") {
            40f
        } else if (animationName == "entrance_script/walking") {
            40f
        } else if (animationName == "entrance_script/turn_walking_start") {
            (1f - progress) * 40f
        } else {
            super.computeMotionSpeed(animationName, progress)
        }
    }

    fun runScriptWithListener(script: Script) {
        script.finishEvent.add(this.scriptEndListener)
        runScript(script)
    }

    fun start() {
        scheduleNextScript()
    }

    /** The debug "dog" command: the dog's play script ([playPlayScript]). */
    fun startPlaying() = playPlayScript()

    /** The debug "test_dog" command: the first of the dog's bench scripts (DogScript variant 0). */
    fun startTestScript() = playBenchScript(0)

    companion object {
        fun onIdleScriptEnd(dog: DogActor) {
            dog.runRandomIdle()
        }

        fun onWalkScriptEnd(dog: DogActor) {
            dog.scheduleNextScript()
        }

        private fun createBenchScript(dog: DogActor, variant: Int, loadedActor: SpineActor) {
            val dogScript = DogScript(dog, variant)
            dogScript.finishEvent.add(dog.scriptEndListener)
            dog.runScript(dogScript)
        }

        private fun createPlayScript(dog: DogActor, loadedActor: SpineActor) {
            val dogScript = DiggingScript(dog)
            dogScript.finishEvent.add(dog.scriptEndListener)
            dog.runScript(dogScript)
        }

        private fun createRandomBenchScript(dog: DogActor, loadedActor: SpineActor) {
            val nextInt = dog.random.nextInt(5)
            val dogScript = DogScript(dog, nextInt)
            dogScript.finishEvent.add(dog.scriptEndListener)
            dog.runScript(dogScript)
        }

        private fun createRandom(): Random {
            return Random(Clock.currentTime())
        }

        private fun onTrackEvent(dog: DogActor, state: SpineAnimationState, track: Int, trackEntry: SpineTrackEntry, event: String) {
            // Only events on track 3 refresh the walk layer; the event name and state are ignored.
            if (track == 3) {
                dog.playWalkTrack()
            }
        }

        val ANIMATIONS = arrayOf(
            "jump/default",
            "jump/default_head_jump",
            "idle/tracks/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default",
            "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default"
            )
        // Walk-layer pool for when the dog is neither calm nor holding the stick, picked
        // uniformly.
        private val WALK_TRACKS = arrayOf<String>(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )
        private val HEAD_TRACKS = arrayOf<String>(
            "idle/tracks/head_2",
            "idle/tracks/head_barks",
            "idle/tracks/head_breath"
        )

        // Returns the same array object, so writes through it change the jump lookups in
        // onAnimationEvent and computeMotionSpeed.
        val idleAnimations: Array<String> get() {
            return ANIMATIONS
        }
    }

    /**
     * Puts the dog into the bench plan [variant] at once (a DogScript of that variant, as
     * [playBenchScript]), so that it listens for the grandpa's fetch game.
     */
    fun setState(variant: Int) = playBenchScript(variant)
}
