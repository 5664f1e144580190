/*
 * Runs a mowing routine as a queue of actions. onStart brings the character out with the mower,
 * and onInit queues the next stretch: more mowing, a turn at either end of a line, an optional
 * sweat pause, or the finishing walk home. BeginLineAction records where a line starts and
 * MowAction records where a run starts; onInit and MowAction read these back to decide when to
 * turn and when to stop. A "rain" event, or elapsedTime passing 180, ends the current run and
 * sends onInit into the finishing sequence.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.WaitAction
import app.events.EventBus
import app.village.HumanSpineController
import spine.actor.SpineActor
import graphics.math.Vec2
import util.DirectionUtil
import mood.Mood
import collections.ListUtils
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The scene receives "rain" events only between the subscribe in onStart and the unsubscribe in
 * onFinished.
 */
class MowerScene(actor: SpineActor, private val mood: Mood, landscape: Int = 0) :
    BaseScene(
        "grandpa_mow",
        actor,
        landscape
    ), EventBus.Listener<EventBus.Event> {

    /**
     * Only ever set to true in this class, so once rain starts every later MowAction ends on its
     * first update.
     */
    private var rainFalling = false

    private var mowerVisible = false

    /**
     * Positions are used by index below (0 loop, 1 start, 2 finish, 3 turn, 4 sweat, 5 intro
     * clip), so reordering means updating every index.
     */
    private val animNames = arrayOf(
        "mow/mow", "mow/mow_start2", "mow/mow_finish2", "mow/rotation", "mow/mow_sweat",
        "mini_scene/forgot_something"
    )

    /**
     * Written when a MowAction starts; the run ends once the actor is `steps` units away
     * horizontally from it.
     */
    private var targetPosition = Vec2(0f, 0f)

    /**
     * Written by BeginLineAction; onInit measures the actor's x against it to decide whether the
     * line is long enough to turn.
     */
    private var startPosition = Vec2(0f, 0f)

    init {
        human.setWorking(true)
        // The lambda captures this scene, so the actor's motion comes from computeSpeedFactor.
        spineActor.setMotionFunction { name, time -> computeSpeedFactor(this, name, time) }
    }


    companion object {

        private fun computeSpeedFactor(
            scene: MowerScene,
            trackName: String,
            time: Float,
        ): Float {
            // The mow track only moves forward during part of each loop; other tracks keep their own speed
            val trackEntry = scene.spineObject.state.getCurrent(0)
                ?: throw IllegalStateException("Required value was null.".toString())
            // pro is the fraction of the current loop: trackTime 3.4 over duration 2 gives 1.7 % 1
            // = 0.7, inside the window, so speed is 0.4 × walk speed; trackTime 3.0 gives 0.5 and
            // speed 0.
            val pro = trackEntry.trackTime / trackEntry.trackDuration % 1f
            return when (trackName) {
                // Only the mowing loop is matched here; any other track name returns NaN.
                scene.animNames[0] -> {
                    if (0.59574467f <= pro && pro <= 0.85106385f) scene.spineActor.getWalkSpeed() * 0.4f else 0f
                }
                else -> Float.NaN
            }
        }


    }

    override fun onInit() {
        // False when the mowing loop isn't playing on track 0, which leads to the start animation
        // and a fresh line.
        val isMowing = ListUtils.of(animNames[0]).contains(spineActor.trackNames[0])
        // Rain or more than 180 of elapsed time skips all mowing and queues the finishing
        // sequence.
        if (!rainFalling && !(elapsedTime > 180f)) {
            // The square root softens tiredness: tiredness 0.25 still gives a 0.5 chance of the
            // sweat pause.
            val minScale = sqrt(mood.getTiredness().toDouble()).toFloat()
            // For example, tiredness 0.64 gives sqrt 0.8, so an 80% chance of a sweat pause.
            val randomEvent = lazyKey.nextFloat() < minScale
            if (isMowing) {
                // Example: a line started at x 100 and the actor now at 240 gives dx 140, beyond
                // 125, so he turns; at x 20, dx is -80 and he keeps mowing.
                val dx = actor.getWorldX() - startPosition.values[0]
                // far enough from the line start: turn around and start a new line
                if (dx > 0f && abs(dx) > 125f) {
                    if (randomEvent) {
                        addCommand(PlayAnimationAction(animNames[4]))
                    }
                    addCommand(TurnTask(1))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                } else if (dx < 0f && abs(dx) > 125f) {
                    if (randomEvent) {
                        addCommand(PlayAnimationAction(animNames[4]))
                    }
                    addCommand(TurnTask(2))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                } else if (randomEvent) {
                    // With no turn, the sweat pause splits the run into two halves of 75, keeping
                    // the total at 150.
                    addCommand(MowAction(75))
                    addCommand(PlayAnimationAction(animNames[4]))
                    addCommand(MowAction(75))
                } else {
                    addCommand(MowAction(150))
                }
            } else {
                // Removes the hand-held mower before the start animation; BeginLineAction then
                // records this spot as the first line start.
                addCommand(ShowMowerAction(false))
                addCommand(PlayAnimationAction(animNames[1]))
                addCommand(BeginLineAction())
                if (randomEvent) {
                    addCommand(MowAction(75))
                    addCommand(PlayAnimationAction(animNames[4]))
                    addCommand(MowAction(75))
                } else {
                    addCommand(MowAction(150))
                }
            }
        } else {
            // Finishing order: finish clip, mower back in hand, route to node 2, then home and
            // end.
            addCommand(PlayAnimationAction(animNames[2]))
            addCommand(ShowMowerAction(true))
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
        }
    }

    override fun onFinished() {
        super.onFinished()
        val globalEventBus = eventBus
        globalEventBus.unsubscribeFromAll(this)
        // Removes the hand item even when the scene ends mid-run.
        setMowerVisible(false)
    }

    override fun onStart() {
        // scale falls in [0.4, 0.6).
        val scale = 0.4f + lazyKey.nextFloat() * 0.2f
        val actionIndex = navGrid.getNode(0).pos.copy()
        val finishIndex = navGrid.getNode(2).pos.copy()
        val diff = actionIndex.subtract(finishIndex)
        // Example: node 0 at (300, 0), node 2 at (100, 0) and scale 0.5 give diff (200, 0) and
        // offset (100, 0), used below as (-100, 0).
        val offset = diff.multiplyScalar(scale)
        // With flag 1 the character spawns already placed and facing direction 2, skipping the
        // walk-out.
        if (hasFlag(1)) {
            spawn(0, offset.negate())
            directionIndex = 2
        } else {
            // One start in five first runs the intro trip.
            if (lazyKey.nextInt(5) == 0) {
                queueIntroActions()
            }
            addCommand(ShowMowerAction(true))
            addHomeOutSpawn()
            if (mood.isTired() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            val move = MoveAction2(0, MoveAction2.MoveType.MOVE_OFFSET)
            move.offset = Vec2(offset.negate())
            addCommand(move)
            addCommand(TurnTask(2))
        }
        super.onStart()
        val globalEventBus = eventBus
        // Subscribed after super.onStart, so rain only affects commands from this point on.
        globalEventBus.subscribe("rain", this)
    }

    override fun onTick(time: Long) {
        super.onTick(time)
    }

    /**
     * Walks out, plays the forgot-something clip, turns, goes back home and waits 1000 before
     * onStart's mower walk-out runs.
     */
    private fun queueIntroActions() {
        addCommand(HomeOutTask())
        if (mood.isTired() && !human.isHoldingItem) {
            addCommand(StretchState())
        }
        addCommand(ResetAction())
        addCommand(PlayAnimationAction(animNames[5]))
        addCommand(TurnTask(1))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(WaitAction(1000))
    }

    override fun onPrepare() {
        super.onPrepare()
        loadSkeleton("mower", "animation", 1f)
    }

    private fun setMowerVisible(visible: Boolean) {
        mowerVisible = visible
        if (visible) {
            // The same -162 degrees rotates the grip offset and sets the item angle, so the mower
            // keeps its hand position as it is turned.
            val dp = Vec2(-7f, 90f).rotateDegrees(-162f)
            human.attachItemToHand(
                0, 0, "mower", null, 0f, -1f, dp, Vec2(0f), 0f,
                -162f
            )
        } else {
            human.removeItem("mower")
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // ListUtils.of wraps one name, so contains is plain equality: leaving the finish clip
        // blends over 0.1, entering the start clip cuts with 0.
        if (ListUtils.of(animNames[2]).contains(cur)) {
            return 0.1f
        } else if (ListUtils.of(animNames[1]).contains(next)) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        // From the finish clip, any next animation besides the two diagonal walks gets no
        // transition, without asking the base class.
        if (cur == animNames[2]) {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
            return null
        }
        return super.getTransitionAnims(cur, next)
    }

    override fun getFlipAnimation(walkAnim: String, toRight: Boolean): String? {
        // Facing left yields no flip clip for the mowing and sweat animations.
        return if (walkAnim == animNames[0] || walkAnim == animNames[4]) {
            if (toRight) animNames[3] else null
        } else if (walkAnim == animNames[2] || walkAnim == animNames[5]) {
            if (toRight) "rotation/0" else null
        } else {
            super.getFlipAnimation(walkAnim, toRight)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        val eventType = event.type
        if (eventType == "rain") {
            rainFalling = true
        }
    }

    inner class MowAction(private val steps: Int) : Action() {

        private var label = "mows($steps)"

        override fun describe(): String {
            return label
        }

        override fun start() {
            targetPosition = getWorldPosition()
            playAnimation(0, animNames[0], true)
        }


        override fun update(dt: Float) {
            val dir = DirectionUtil.toSign(directionIndex)
            val speed = spineActor.motionValue
            // Uses runRadius while the motion function reports forward speed, and 6 while it
            // reports zero.
            val acceleration = (if (speed > 0) runRadius else 6f)
            applyForce(Vec2(dir * speed, 0f), acceleration, dt)
            // Example: steps 150 with the run started at x 400 ends once the actor reaches 550 or
            // 250.
            val dd = abs(actor.worldX - targetPosition.values[0])
            if (rainFalling || elapsedTime > 180f || dd >= steps) {
                this@MowerScene.setState(CompleteTask())
            }
        }


    }

    inner class ShowMowerAction(private val show: Boolean) : Action() {

        private var label = "showMower"

        override fun describe(): String {
            return label
        }

        /**
         * Completes in start, so it takes no time in the queue.
         */
        override fun start() {
            setMowerVisible(show)
            this@MowerScene.setState(CompleteTask())
        }

    }

    inner class BeginLineAction() : Action() {

        private var label = "beginLine"

        override fun describe(): String {
            return label
        }

        override fun start() {
            // Sets the reference point that onInit's turn check measures from.
            startPosition = getWorldPosition()
            this@MowerScene.setState(CompleteTask())
        }

    }
}
