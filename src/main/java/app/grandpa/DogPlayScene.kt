/*
 * Runs the grandpa's side of a fetch game with the dog: throwing a stick into its mouth or over
 * it, feeding it a sausage, petting it, and then ending the scene. The scene lifecycle methods
 * doInit, doStart, onInit and doFinish load the stick and sausage skeletons, post the fetch
 * events, and queue the inner task objects as commands. onInit chooses each round from
 * stopRequested, the dog's distance, throwsLeft and a random draw, and queues a task followed by
 * TaskSetFlag and CompleteTask. The tasks share the scene's progress, stickHeld, throwsLeft and
 * finishPosted fields. Stick motion also depends on the dog's track 0 time and on the Spine event
 * that releases the stick.
 */
package app.grandpa

import app.village.HumanSpineController
import random.RandomUtil
import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.TaskSetFlag
import app.animal.action.RouteToNodeCommand
import kotlin.ranges.IntRange
import app.behavior.DogActor
import app.behavior.DogBehavior
import app.behavior.DogScript
import app.events.EventBus
import mood.Mood
import graphics.math.CurveMath
import graphics.math.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import color.ColorTransforms
import spine.actor.AnimationData
import spine.actor.SpineActor

/**
 * The scene name "grandpa_dog_play", actor and worldZ go to BaseScene; mood is read only in
 * doStart, to decide whether to queue the stretch.
 */
class DogPlayScene constructor(
    actor: SpineActor,
    private val mood: Mood,
    worldZ: Int
) : BaseScene("grandpa_dog_play", actor, worldZ) {

    /**
     * Reuses ThrowInMouthTask.start (throw clip, release listener, throwsLeft decrement), but
     * flies the stick to a ground point near node 5 on a fixed one-second clock instead of timing
     * it to the dog's track.
     */
    inner class ThrowOverTask(private val throwOffset: Float) : ThrowInMouthTask() {

        override val taskName = "throwOver"

        override fun update(dt: Float) {
            if (isStopRequested()) {
                character.setState(CompleteTask(true))
                return
            }
            if (stickHeld) {
                val startPosition = Vec2(actor.getWorldX(), actor.getWorldY()).add(stickStartOffset)
                val endPosition = navGrid.getNode(5).pos.copy()
                // With throwOffset 30 the stick lands 70 units left of node 5's x; y is forced to
                // 0.
                endPosition.values[0] -= throwOffset + 40f
                endPosition.values[1] = 0f
                // dt / 1.0 makes the flight last one second, so dt 0.25 needs four frames; the
                // clamp keeps the last frame at exactly 1.
                progress += dt / 1.0f
                progress = CurveMath.clamp(progress, 0f, 1f)
                val pos = startPosition.add(endPosition.subtract(startPosition).multiplyScalar(progress))
                val action = this@DogPlayScene.stick ?: throw IllegalStateException("Required value was null.")
                action.setWorldX(pos.values[0])
                action.setWorldY(pos.values[1])
                action.setWorldZ(actor.getWorldZ())
                // The scale lerps between the stickScale components, and the rotation lerps from
                // 143 to -540 degrees and is converted to radians by the π/180 factor.
                val scale = stickScale.values[0] + (stickScale.values[1] - stickScale.values[0]) * progress
                action.setScale(scale)
                val rotation = catchOffset.values[0] + (catchOffset.values[1] - catchOffset.values[0]) * progress
                action.setRotation(rotation * 0.017453292f)
                // The stick stays visible where it lands, unlike the in-mouth throw, which hides
                // it on arrival.
                if (progress >= 1f) {
                    stickHeld = false
                    character.setState(CompleteTask(true))
                }
            } else {
                // Before the release event, the stick trails the hand.
                moveStick(dt)
            }
        }
    }

    /**
     * Open so that ThrowOverTask can share this start and the release listener while replacing the
     * flight in update.
     */
    open inner class ThrowInMouthTask : Action() {

        override val taskName = "throwInMouth"

        /**
         * Listener on the throw clip: event 5 named "stick" is the release, and setting stickHeld
         * switches update to its flight branch.
         */
        private fun onStickEvent(
            state: SpineAnimationState,
            event: Int,
            entry: SpineTrackEntry,
            name: String
        ) {
            if (event == 5 && name == "stick") {
                stickHeld = true
                this@DogPlayScene.stick?.setVisible(true)
            }
        }

        /**
         * Runs as a deferred action on the dog's dispatcher and ends the flight by hiding the
         * stick.
         */
        private fun onThrowFinished() {
            stickHeld = false
            this@DogPlayScene.stick?.setVisible(false)
        }

        override fun start() {
            if (isStopRequested()) {
                character.setState(CompleteTask(true))
                return
            }
            // Both throw variants use up one throw here; once throwsLeft reaches 0, onInit stops
            // choosing throws.
            throwsLeft--
            progress = 0f
            stickHeld = false
            // If playAnimation returns null, no listener is attached and the release never
            // happens.
            playAnimation(0, animations[0], false, true)?.setListener(this::onStickEvent)
            val scriptHolder: DogBehavior =
                findDog() ?: throw IllegalStateException("Required value was null.")
            // The dog's dispatcher is cleared first, so onThrowFinished is the only action left on
            // it from this start.
            scriptHolder.dispatcher.clear()
            val actionDispatcher = scriptHolder.dispatcher
            actionDispatcher.addActionDeferred { onThrowFinished() }
        }

        override fun update(dt: Float) {
            if (isStopRequested()) {
                character.setState(CompleteTask(true))
                return
            }
            if (stickHeld) {
                val scriptHolder: DogScript =
                    findDog() ?: throw IllegalStateException("Required value was null.")
                val trackEntry: SpineTrackEntry =
                    scriptHolder.spineActor.trackEntries[0] ?: throw IllegalStateException("Required value was null.")
                val trackDuration = trackEntry.trackTime
                // seconds left until frame 30 of the dog's track
                val remainingDuration = (30 / 30f - trackDuration) / trackEntry.timeScale
                val startPosition = Vec2(actor.getWorldX(), actor.getWorldY()).add(stickStartOffset)
                val endPosition =
                    Vec2(scriptHolder.actor.getWorldX(), scriptHolder.actor.getWorldY()).subtract(mouthOffset)
                // Closes a fixed fraction of the remaining gap each frame so the stick reaches the
                // mouth as the dog's track hits 1 second; e.g. progress 0.5, dt 0.1, 0.2s left
                // gives 0.5 + 0.5*0.1/0.2 = 0.75. If the track is already at or past 1 second,
                // the stick reaches the mouth at once.
                progress = if (remainingDuration > 0f) progress + ((1f - progress) * dt) / remainingDuration else 1f
                val pos =
                    startPosition.add(endPosition.subtract(startPosition).multiplyScalar(progress))
                val action = this@DogPlayScene.stick ?: throw IllegalStateException("Required value was null.")
                action.setWorldX(pos.values[0])
                action.setWorldY(pos.values[1])
                action.setWorldZ(actor.getWorldZ())
                val scale = stickScale.values[0] + (stickScale.values[1] - stickScale.values[0]) * progress
                action.setScale(scale)
                val rotation = throwEnd.values[0] + (throwEnd.values[1] - throwEnd.values[0]) * progress
                action.setRotation(rotation * 0.017453292f)
                // On reaching the mouth, the stick is hidden and the catch is posted. The task
                // does not finish here: progress is now 1, so the next update takes the else
                // branch and completes.
                if (progress >= 1f) {
                    stickHeld = false
                    action.setVisible(false)
                    eventBus.post(EventBus.Event("dog_fetch_catch", this@DogPlayScene))
                }
            } else {
                // While progress is still about 0 (no release yet), the stick keeps following the
                // hand as long as the dog is missing or busy. Otherwise the task completes, both
                // after a catch and when an idle dog is waiting.
                if (!(progress > 1.0E-6f)) {
                    val scriptHolder = findDog()
                    if (scriptHolder == null || !scriptHolder.isIdle()) {
                        moveStick(dt)
                        return
                    }
                }
                character.setState(CompleteTask(true))
            }
        }
    }

    /**
     * Plays the sausage clip and then draws the sausage into the dog's mouth; it counts as one of
     * the throws.
     */
    inner class SausageTask : Action() {

        override val taskName = "sausage"

        // Shrinks the sausage into the dog's mouth once the current animation is complete
        private fun advanceSausage(dog: DogPlayScene, dt: Float): Boolean {
            val entry = dog.spineActor.trackEntries[0]
            val action = dog.sausage ?: throw IllegalStateException("Required value was null.")
            // Nothing moves until track 0 is empty or complete. The first such frame only swaps in
            // the sausage actor, and later frames ease it toward its target.
            if (entry == null || entry.isComplete) {
                val sausagePosition = dog.getAnimator().getSlotPosition("sosiska")
                if (action.isVisible()) {
                    val scale = action.getScale()
                    // Exponential easing at a rate of 1 per second: each frame keeps e^-dt of the
                    // gap in scale and in y, so dt 0.1 keeps about 90.5%. The method returns true
                    // once the scale is within 0.01 of 0.70312494.
                    val decayExponent = (-dt * 1.0f).toDouble()
                    action.setScale(
                        (scale - 0.70312494f) * Math.exp(decayExponent).toFloat() + 0.70312494f
                    )
                    val y = action.getWorldY()
                    val y2 = sausagePosition.values[1] + sausageOffset.values[1] + 6f
                    action.setWorldY(y2 + (y - y2) * Math.exp(decayExponent).toFloat())
                    if (Math.abs(action.getScale() - 0.70312494f) < 0.01f) {
                        return true
                    }
                } else {
                    // The sausage slot on the grandpa is un-highlighted and the separate sausage
                    // actor appears at the slot position plus sausageOffset, at the dog's depth.
                    dog.setSausageHighlighted(false)
                    action.setVisible(true)
                    action.setWorldPositionXY(sausagePosition.add(sausageOffset))
                    action.setWorldZ(dog.actor.getWorldZ())
                }
            }
            return false
        }

        override fun start() {
            throwsLeft--
            setSausageHighlighted(true)
            // The velocity vector is zeroed in place, component by component.
            val direction = velocity
            direction.values[0] = 0f
            direction.values[1] = 0f
            direction.values[2] = 0f
            this@DogPlayScene.playAnimation(0, this@DogPlayScene.animations[2], false)
        }

        override fun update(dt: Float) {
            val dog = this@DogPlayScene
            moveAndCheck(dt) { advanceSausage(dog, dt) }
        }
    }

    /**
     * Picks a random head pose, plays the petting clip once on track 0, and lets update wait on
     * that track.
     */
    inner class PetHeadTask : Action() {

        override val taskName = "petHead"

        override fun start() {
            this@DogPlayScene.setHeadVariation(HumanSpineController.HeadVariation.RANDOM)
            this@DogPlayScene.playTrack(
                0,
                AnimationData(this@DogPlayScene.animations[1], false, false, false, 1.0f)
            )
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /**
     * Posts the finish event itself and sets finishPosted, so that doFinish does not post it a
     * second time. The task completes inside start.
     */
    inner class EndGameTask : Action() {

        override val taskName = "endGame"

        override fun start() {
            this@DogPlayScene.setHeadVariation(HumanSpineController.HeadVariation.RANDOM)
            val action = this@DogPlayScene.stick
            if (action != null) {
                action.setVisible(false)
            }
            this@DogPlayScene.eventBus.post(EventBus.Event("dog_fetch_finish", this@DogPlayScene))
            finishPosted = true
            character.setState(CompleteTask(true))
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /**
     * Index 0 is used by the throw tasks, 1 by PetHeadTask and 2 by SausageTask.
     */
    private val animations = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    /**
     * Fraction of the current stick flight, from 0 to 1, shared by both throw tasks and reset at
     * each throw start.
     */
    private var progress: Float = 0f

    /**
     * True from the "stick" release event until the stick arrives or onThrowFinished runs.
     */
    private var stickHeld: Boolean = false

    private var finishPosted: Boolean = false

    /**
     * The JvmName moves the generated setter off the name setStopRequested, which the explicit
     * function below already uses.
     */
    @set:JvmName("setStopRequestedValue") var stopRequested: Boolean = false

    var stick: SpineActor? = null
        private set

    var sausage: SpineActor? = null
        private set

    /**
     * Drawn from throwRange (3 to 5) when the scene is built; decremented by each throw or sausage
     * round.
     */
    private var throwsLeft: Int = RandomUtil.randomInRange(lazyKey, throwRange)

    private var sausageHighlighted: Boolean = true

    private val dogActor: DogActor
        get() = this.gameContext.dogActor

    // Lets the stick drift back to the hand until frame 20 of track 0, then hides it
    private fun moveStick(dt: Float) {
        val action = this.stick ?: throw IllegalStateException("Required value was null.")
        val entry = spineActor.trackEntries[0] ?: throw IllegalStateException("Required value was null.")
        val pos = entry.trackTime
        // Past 20/30 of a second of track time the ratio exceeds 1, and the stick is hidden
        // instead of moved.
        if (CurveMath.inverseLerp(pos, 0f, 20 / 30f) > 1f) {
            action.setVisible(false)
            return
        }
        val worldXYPos = action.getWorldPositionXY()
        val targetPos = actor.getWorldPositionXY().add(handOffset)
        // Each frame keeps e^(-4dt) of the gap to the hand, so dt 0.1 keeps about 67%.
        val damping = Math.exp((-dt * 4.0f).toDouble()).toFloat()
        action.setWorldPositionXY(targetPos.add(worldXYPos.subtract(targetPos).multiplyScalar(damping)))
    }

    /**
     * Callback for dogActor.whenLoaded, used when the dog was not ready at doInit: it sets the dog
     * to state 3 and then posts the start event with the current flags.
     */
    private fun setupStickAction(spineActor: SpineActor) {
        this.dogActor.setState(3)
        eventBus.post(EventBus.Event("dog_fetch_start", this, getEventValue()))
    }

    /**
     * Zero mix so the looping clip starts without blending.
     */
    private fun configureStick(spineActor: SpineActor) {
        spineActor.spineObject.setDefaultMix(0f)
        spineActor.spineObject.setAnimation(0, "animation", true)
    }

    private fun configureSausage(spineActor: SpineActor) {
        spineActor.spineObject.setDefaultMix(0f)
        spineActor.spineObject.setAnimation(0, "animation", true)
    }

    /**
     * The flag is stored and the "sosiska" slot gets a color transform built from 1 when
     * highlighted and 0 otherwise.
     */
    private fun setSausageHighlighted(highlighted: Boolean) {
        sausageHighlighted = highlighted
        spineObject.setSlotColorTransform(
            "sosiska",
            ColorTransforms.createColorTransform(if (highlighted) 1f else 0f)
        )
    }

    /**
     * Ready means a DogScript whose mode is not 4, a dog at world z of 350 or less, and content
     * alpha of at least 0.9.
     */
    private fun isDogReady(): Boolean {
        val scriptHolder = findDog()
        if (scriptHolder != null && scriptHolder.getMode() != 4) {
            return this.dogActor.getWorldZ() <= 350f && this.dogActor.content.getAlpha() >= 0.9f
        }
        return false
    }

    /**
     * Returns null when the dog's script is not a DogScript, which callers treat as no dog.
     */
    private fun findDog(): DogScript? {
        val script = this.dogActor.getScript()
        if (script !is DogScript) {
            return null
        }
        return script
    }

    fun setStopRequested(value: Boolean) {
        stopRequested = value
    }

    fun isStopRequested(): Boolean {
        return stopRequested
    }

    override fun onInit() {
        val scriptHolder = findDog()
        // The stop branch queues the ending sequence and returns, so no further round is queued
        // after it.
        if (stopRequested) {
            if (!(scriptHolder == null || !gameContext.dogActor.isOnStage())) {
                addCommand(PetHeadTask())
            }
            addCommand(EndGameTask())
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        // With no dog, or a dog that is not idle, nothing is queued this round.
        if (scriptHolder == null) {
            return
        }
        if (!scriptHolder.isIdle()) {
            return
        }
        // A dog more than 200 units away horizontally gets either a throw into its mouth or a
        // sausage, chosen 50/50.
        val dx = Math.abs(actor.getWorldX() - scriptHolder.actor.getWorldX())
        if (dx > 200f) {
            when (lazyKey.nextInt(2)) {
                0 -> {
                    addCommand(ThrowInMouthTask())
                    addCommand(TaskSetFlag(false))
                    addCommand(CompleteTask(true))
                    eventBus.post(EventBus.Event("dog_fetch_jump", this))
                    return
                }
                1 -> {
                    addCommand(SausageTask())
                    addCommand(TaskSetFlag(false))
                    addCommand(CompleteTask(true))
                    eventBus.post(EventBus.Event("dog_fetch_sausage", this))
                }
            }
            return
        }
        // While throws remain, one draw of 0 only posts go_to_initial and queues nothing; a draw
        // of 1 throws over with a random landing offset, which is also sent with the event.
        if (throwsLeft > 0) {
            when (lazyKey.nextInt(2)) {
                0 -> {
                    eventBus.post(EventBus.Event("dog_fetch_go_to_initial", this))
                    return
                }
                1 -> {
                    val throwRange = lazyKey.nextInt(-120, 120)
                    addCommand(ThrowOverTask(throwRange.toFloat()))
                    addCommand(TaskSetFlag(false))
                    addCommand(CompleteTask(true))
                    eventBus.post(EventBus.Event("dog_fetch_throwover_start", this, throwRange))
                }
            }
            return
        }
        // With no throws left, the game ends through the same sequence as the stop branch, but
        // always pets first.
        eventBus.post(EventBus.Event("dog_fetch_pet", this))
        addCommand(PetHeadTask())
        addCommand(EndGameTask())
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    /**
     * The finish event is posted here only if EndGameTask has not posted it; both extra skeletons
     * are then disposed.
     */
    override fun doFinish() {
        super.doFinish()
        if (!finishPosted) {
            eventBus.post(EventBus.Event("dog_fetch_finish", this))
        }
        this.stick?.dispose()
        this.sausage?.dispose()
    }

    override fun doStart() {
        // The scene proceeds when there is no dog, when flag 2 is set, or when the dog is ready;
        // otherwise it cancels.
        if (!(findDog() == null || hasFlag(2) || isDogReady())) {
            cancel()
            return
        }
        // Flag 1 means he is already at the play spot, so he is placed there and the bit is
        // cleared from later event values; otherwise he walks in, possibly stretching first.
        if (hasFlag(1)) {
            faceDirection(1, 30f)
            clearFlag(1)
        } else {
            addHomeOutSpawn()
            if (mood.isGood() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            addCommand(RouteToNodeCommand(1, Vec2(0f, 30f), true))
            addCommand(TurnTask(1))
        }
        addCommand(CompleteTask(true))
        // He looks at the dog for the rest of the scene.
        setHeadVariation(HumanSpineController.HeadVariation.TARGET, dogActor)
        super.doStart()
    }

    /**
     * The start event is posted at once for a ready dog; otherwise it is deferred until the dog
     * actor loads. Both props are loaded at 0.78124994 scale.
     */
    override fun doInit() {
        super.doInit()
        if (findDog() != null && isDogReady()) {
            eventBus.post(EventBus.Event("dog_fetch_start", this, getEventValue()))
        } else {
            dogActor.whenLoaded(this::setupStickAction)
        }
        this.stick = loadSkeleton("stick", "animation", 0.78124994f, this::configureStick)
        this.sausage = loadSkeleton("sosiska", "animation", 0.78124994f, this::configureSausage)
    }

    companion object Companion {

        private val throwRange = IntRange(3, 5)

        private val handOffset = Vec2(-45f, 0f)

        val throwArc = Vec2(45f, 5f)

        val stickStartOffset = Vec2(-95f, -83f)

        val mouthOffset = Vec2(-36f, 70f)

        val petOffset = Vec2(-45f, -0f)

        val throwEnd = Vec2(-37f, -397f)

        val stickScale = Vec2(0.75f, 0.75f)

        val sausageOffset = Vec2(-9f, 5f)

        /**
         * Gives -9 - 90 = -99.
         */
        val sausageAngle = sausageOffset.values[0].toInt() - 90

        val catchOffset = Vec2(143f, -540f)

    }

    /** The grandpa's spine actor, whose clips hold the sausage ("sosiska"). */
    fun getAnimator(): SpineActor = spineActor

    /**
     * Bits removed from the start flags by clearFlag; after clearFlag(1), bit 0 is set here.
     */
    private var clearedFlags: UInt = 0u

    /** Drops the start flag for the rest of the scene (see [getEventValue]). */
    private fun clearFlag(flag: Int) {
        clearedFlags = clearedFlags or flag.toUInt()
    }

    /**
     * The scene's start flags, less the cleared ones, as the dog reads them from the fetch event's
     * priority (bit 0: he is already at the play spot, so the dog is put at its place at once).
     */
    private fun getEventValue(): Int = (layerMask and clearedFlags.inv()).toInt()

    /**
     * Stands him at the play spot, [dz] in front of node 1 where the walk of the other branch
     * ends, facing [direction] without a turn clip: with flag 1 he is there already.
     */
    private fun faceDirection(direction: Int, dz: Float) {
        spawn(1, 0f, dz)
        directionIndex = direction
    }
}

/** World position of a slot; in these skeletons its bone carries the slot's name. */
private fun SpineActor.getSlotPosition(slot: String): Vec2 = getWorldBonePosition(slot)
