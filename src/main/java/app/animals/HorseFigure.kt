/*
 * Drives one horse actor in the village scene. It sets the horse's asset, scale and speeds, then
 * runs one script at a time on it. Each walk script that ends without being cancelled starts an
 * idle delay of random length. Each delay that ends uncancelled starts the next walk. So the horse
 * alternates between walking and idling until it is disposed or scripts are turned off.
 * computeMotionSpeed sets its ground speed for each clip, and taps while it is on stage cycle its
 * skin.
 */
package app.animals

import app.village.VillageLandscape
import landscape2.LandscapeView
import app.walk.SpineWalkActor
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.spine.SpineSkeleton
import runtime.Clock
import debug.DebugFlags
import script.DelayScript
import script.Script
import spine.actor.SpineActor
import graphics.math.Vec2
import kotlin.random.Random
import kotlin.random.nextInt

class HorseFigure(private val view:  LandscapeView) : SpineWalkActor(view) {

    companion object HorseCompanion {
        /**
         * The bounds for the idle delay that playIdleSequence hands to DelayScript.
         */
        private val IDLE_DELAY_RANGE: IntRange = IntRange(60000, 240000)
        /**
         * The order matters: HorseAnimationBase and computeMotionSpeed refer to these by index.
         */
        val animationNames =
            arrayOf(
                "pasture/default_1_step",
                "pasture/default_2_step", "pasture/default_head_pinching_grass",
                "tracks/kicks", "tracks/waving_mane"
            )
    }

    private var skinIndex: Int = 0
    private val scriptDoneListener: ObjectEventListener<Any>
    /**
     * The cast fails with ClassCastException if the view's landscape is not a VillageLandscape.
     */
    private val landscape = (view.landscape as VillageLandscape).life
    /**
     * Seeded lazily from the clock plus this object's hash, so horses made at the same moment
     * still draw different idle lengths unless their hashes match.
     */
    private val _spine by lazy { Random(Clock.now() + hashCode()) }


    init {
        setName("horse")
        setAssetName("horse")
        setAssetDir("horse")
        setAssetFiles(arrayOf("horse.skel"))

        setAnimationName("walk/default")

        setFlipState(2)
        setScale(0.124999985f)
        setWalkSpeed(170f)
        setRunSpeed(1300f)

        // Hooked onto every walk script this class starts, so finishing a walk leads to an idle
        // delay.
        scriptDoneListener = object: ObjectEventListener<Any> {
            override fun onEvent(event: Any) {
                val script = (event as Script.ScriptEvent).script
                // A cancelled script does not lead on to the idle sequence
                if (script.isCancelled) return
                this@HorseFigure.playIdleSequence()
            }
        }
    }

    // Tapping the horse cycles through its skins
    private val tapListener = ObjectEventListener<InputEvent> { onTap(it) }

    private fun onTap(e: InputEvent) {
        if (!this.landscape.isReady) return
        val skeleton: SpineSkeleton = this.spineObject.skeleton
        // Reads the index before incrementing it, so the first tap gives white, then grey, brown
        // and black, then white again.
        val step = skinIndex++ % 4
        val skinName = when (step) {
            0 -> "white"
            1 -> "grey"
            2 -> "brown"
            3 -> "black"
            else -> throw IllegalStateException("Unexpected")
        }
        print("skinName=$skinName")
        skeleton.setSkin(skinName)
        // Returning the skeleton to its setup pose makes the slots show the new skin's
        // attachments.
        skeleton.setToSetupPose()
    }

    private fun resumeIdle() {
        if (isDisposed || DebugFlags.scriptsDisabled) return
        // A debug walk-only mode picks among the walk densities; otherwise density 6 is used.
        if (DebugFlags.walkOnly) startWalkScript() else startRandomScript(6)
    }

    override fun computeMotionSpeed(animName: String, time: Float): Float {
        // Clip progress is clamped to 0..1, so out-of-range times act like the nearest end.
        val v = time.coerceIn(0f, 1f)
        val speed = walkSpeed * this.speed
        return if (animName == "run/end") {
            when {
                // Runs at runSpeed for the first 20.7% of run/end, at walkSpeed until 79.3%, then
                // stops; for example, v 0.5 gives walkSpeed.
                v < 0.20731707f -> runSpeed
                v < 0.79268295f -> walkSpeed
                else -> 0.0f
            }
        } else if (animName == "walk/end") {
            (0f - walkSpeed) * v + walkSpeed
        } else {
            if (setOf(animationNames[0], animationNames[1]).contains(animName)) {
                // The two pasture steps move at half walk pace, 85, for the first 80% of the clip
                // and then stand still.
                if (v < 0.8f) walkSpeed * 0.5f
                else 0f
            } else {
                if (animName == "run/walk_run") {
                    // Eases from the scaled walk speed up to runSpeed; with actor speed 1 and v
                    // 0.5 this gives 170 + 1130 × 0.25 = 452.5.
                    speed + (runSpeed - speed) * (v * v)
                }
                else super.computeMotionSpeed(animName, time)
            }
        }
    }

    /**
     * True only while the running script is a HorseAnimationBase and is running.
     */
    val isInHorseScript: Boolean get() {
        val script = (this.script as? HorseAnimationBase) ?: return false
        return script.isRunning
    }

    val isCloseToTarget: Boolean get() {
        val script = (this.script as? HorseAnimationBase) ?: return false
        if (!script.isRunning) return false
        // Takes the target's offset from the house door and checks whether it lies within 50 of
        // the horse's own ground position.
        return script.targetPoint.subtract(this.landscape.houseLocation).distanceTo(this.worldPositionXZ) < 50f
    }

    fun playScript(script: Script) {
        script.events.addListener(this.scriptDoneListener)
        runScript(script)
    }

    /**
     * Waits until the actor is loaded before choosing the walk.
     */
    fun startRandomScript(density: Int, isDebugBoost: Boolean = false) {
        whenLoaded {
            this.playSequence(density, isDebugBoost, it)
        }
    }

    fun startWalkScript(isDebugBoost: Boolean = false) {
        this.startRandomScript(listOf(0, 1, 6).random(Random.Default), isDebugBoost)
    }

    fun startSeasonScript(isDebugBoost: Boolean) {
        // Winter picks density 4 or 5; every other season picks 2 or 3.
        val density = if (view.context2.getSeasonInfo().getSeasonId() == "winter") listOf(4, 5) else listOf(2, 3)
        this.startRandomScript(density.random(Random.Default), isDebugBoost)
    }

    fun startSimpleScript() {
        this.whenLoaded {
            this.playFirstScript(it)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler is attached only while on stage and is detached again in doStageRemoved.
        onTap.addListener(tapListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(tapListener)
    }


    private fun playFirstScript(g: SpineActor) {
        val char = HorseWanderScript(this)
        char.events.addListener(this.scriptDoneListener)
        this.runScript(char)
    }

    private fun playSequence(density: Int, isDebugBoost: Boolean, g: SpineActor) {
        // Any running script is stopped first, so only one script ever drives the horse.
        stopCurrentScript()
        var density = density
        // For densities 2 to 5 while the grandpa actor is free: a debug boost resets his pose and
        // keeps the density, and otherwise 2 and 4 fall to 0 while 3 and 5 fall to 1.
        if (density >= 2 && density < 6 && !this.landscape.grandpaActor.isBusy()) {
            if (isDebugBoost) this.landscape.grandpaActor.resetPose()
            else density %= 2
        }
        val char2 = HorseWalk(this, density)
        char2.events.addListener(this.scriptDoneListener)
        this.runScript(char2)
    }

	/**
	 * Ends the idle delay: unless it was cancelled, the next walk is chosen.
	 */
	private val delayListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
		override fun onEvent(event: Any) {
			val e = event as Script.ScriptEvent
            if (e.script.isCancelled)  return
            resumeIdle()
        }
    }


    fun playIdleSequence() {
        if (isDisposed) return
        val char2 = DelayScript(_spine.nextInt(IDLE_DELAY_RANGE))
        // The delay is ticked by the renderer's timeline, not by a clock of its own.
        char2.ticker = view.renderer.timeline
        char2.events.addListener(this.delayListener)
        this.runScript(char2)
    }

    fun start() {
        if (!DebugFlags.scriptsDisabled) {
            // About 30% of starts go straight into a density-7 walk; the rest begin with an idle
            // delay.
            if (_spine.nextFloat() <= 0.3f) {
                startRandomScript(7)
            } else {
                playIdleSequence()
            }
        }
    }


}

/** The straight distance between two points. */
private fun Vec2.distanceTo(other: Vec2): Float = subtract(other).length()

/** Where the house stands on the ground (world x, z): its door, where the scene put it. */
private val village.GameScene.houseLocation: Vec2
    get() = door.getEntrance(2).position
