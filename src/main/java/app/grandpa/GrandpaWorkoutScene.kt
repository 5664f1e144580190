/*
 * Builds and runs a scripted workout scene for a spine-animated actor, choosing what happens from
 * the workout type, the mood and the season. onStart does all the work: it picks an outfit tag and
 * a target position, spawns or walks the actor there, then queues a workout routine and, outside
 * autumn, a return home. The queued steps are mostly PlayAnimationAction commands on names taken
 * by index from animNames, plus inner actions for the wheel and the moonwalk. The moonwalk steps
 * share trackMoonwalk and offset, so the right step has to run before the left one.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.village.HumanSpineController
import app.village.ScriptBase2
import graphics.math.Vec2
import runtime.Clock
import util.DirectionUtil
import mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import kotlin.math.abs
import kotlin.random.Random

class GrandpaWorkoutScene(
    actor: SpineActor,
    private val workoutType: Int,
    private val mood: Mood,
    flags: Int = 0
) : BaseScene("grandpa_workout", actor, flags) {

    /**
     * Set in the start of either moonwalk step and read in its update, so update must not run
     * before start.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    var season: String? = null
    /**
     * World position recorded by MoonwalkRightTrack; MoonwalkLeftTrack reuses it to walk back to
     * the same spot.
     */
    private var offset = Vec2()

    /**
     * Entries are used by position all through this class, so reordering or inserting names
     * changes which animation each step plays.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation",
    )

    init {
        // Wheel animations move the actor at their own speed
        spineActor.setMotionFunction { animation, time -> animSpeed(animation, time) }
    }

    /**
     * Indices 3 and 18 to 23 are the lotus position and lotus face animations; they get no head
     * track, and every other name goes to the base rule.
     */
    override fun needsHeadTrack(baseAnim: String): Boolean =
        if (baseAnim in listOf(
                animNames[3], animNames[18], animNames[19], animNames[20], animNames[21], animNames[22], animNames[23]
            )) false else super.needsHeadTrack(baseAnim)

    /**
     * Any name in animNames flips through "rotation/0"; other names use the base choice.
     */
    override fun getFlipAnimation(walkAnim: String, loop: Boolean): String? =
        if (walkAnim in animNames) "rotation/0" else super.getFlipAnimation(walkAnim, loop)

    // Intentionally does nothing
    override fun doDispose() {}

    /**
     * onStart reads season once, so a value set after the scene has started has no effect on the
     * routine already queued.
     */
    fun updateSeason(value: String?) {
        season = value
    }

    /**
     * Worked example with walkSpeed 40: wheel_idle gives 80, wheel_start 20, wheel_finish 80 while
     * time is under 0.6 and 0 after that; every other animation gives NaN.
     */
    private fun animSpeed(animation: String, time: Float): Float = when (animation) {
        animNames[0] -> spineActor.walkSpeed * 2
        animNames[1] -> spineActor.walkSpeed * 0.5f
        animNames[2] -> if (time < 0.6f) spineActor.walkSpeed * 2 else 0f
        else -> Float.NaN
    }

    override fun onStart() {
        var point2 = Vec2(0f)
        var name: String
        var direction: Int
        var needBandages = false

        // Only workout type 2 can have bandages, with a one-in-two chance from lazyKey.
        if (workoutType == 2 && lazyKey.nextInt(2) == 0) {
            needBandages = true
        }

        // Autumn uses a quarter of the vector from node 2 to node 0 with its first component
        // cleared; for example, nodes (100, 40) and (20, 0) give (80, 40), times 0.25 gives (20,
        // 10), which becomes (0, 10).
        if (season == "autumn") {
            point2 = navGrid.getNode(0).pos.copy().subtract(navGrid.getNode(2).pos.copy()).multiplyScalar(0.25f)
            point2.values[0] = 0f
            direction = 0
        } else {
            // Outside autumn, direction is 8 with bandages, otherwise 9 half the time; else it is
            // 0, with a random fraction f in [0.2, 0.5) of the node vector as the offset.
            direction = when {
                needBandages -> 8
                lazyKey.nextInt(2) == 0 -> 9
                else -> {
                    val f = lazyKey.nextFloat() * 0.3f + 0.2f
                    point2 = navGrid.getNode(0).pos.copy().subtract(navGrid.getNode(2).pos.copy()).multiplyScalar(f)
                    0
                }
            }
        }

        // Autumn overrides the mood outfit with "naked_flowers".
        name = when {
            season == "autumn" -> "naked_flowers"
            else -> when (mood.kind()) {
                Mood.Kind.NAKED -> BaseScene.nakedLayers.random()
                Mood.Kind.HEADBAND -> "sport"
                Mood.Kind.WINTER_HAT -> "sport2"
            }
        }

        owner.itemTag = name

        // With flag 1 the actor appears at the target at once; otherwise it leaves home, may
        // stretch first, and walks there. The offset is negated in both branches.
        if (hasFlag(1)) {
            spawn(direction, point2.negated())
        } else {
            addHomeOutSpawn()
            if (mood.isAnimated && !human.isHoldingItem) addCommand(StretchState())
            addCommand(RouteToNodeCommand(direction, point2.negated()))
        }

        // The early return skips the route back to node 2 and the Done, HomeIn and End commands
        // queued below.
        if (season == "autumn") {
            addSlopeSequence()
            return
        }

        // A workout type other than 0, 1 or 2 queues no routine, and the actor goes straight back.
        when (workoutType) {
            0 -> addWorkoutSequence()
            1 -> addMixedWorkoutSequence()
            2 -> addPressSequence()
        }

        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    /**
     * Seven steps run in fixed order: press, plank, slopes, wheel, sit-up, moonwalk and headstand.
     * Counts come from a Random seeded with the current clock value.
     */
    private fun addMixedWorkoutSequence() {
        val random = Random(Clock.now())

        var i = 0
        (0..6).toList().forEach { value ->
            when (value) {
                0 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[15]))
                    // nextInt excludes its upper bound, so press1 is 3 to 6 repetitions.
                    val press1 = random.nextInt(3, 7)
                    for (i in 0 until press1) {
                        addCommand(PlayAnimationAction("fitness/press_anmation", true))
                    }
                    addCommand(PlayAnimationAction(animNames[10], true))
                }

                1 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[16]))
                    // Plank idle repeats 2 to 5 times.
                    val press2 = random.nextInt(2, 6)
                    for (i in 0 until press2) {
                        addCommand(PlayAnimationAction("fitness/workout_plank_idle", true))
                    }
                    addCommand(PlayAnimationAction(animNames[11], true))
                }

                2 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[12]))
                }

                3 -> {
                    // The same count of one or two idle loops is used for both wheel runs, first
                    // turned to direction 2 and then to direction 1.
                    val wheel1 = random.nextInt(1, 3)
                    // Inertia is switched on before the wheel commands and off after them, so only
                    // the wheel runs use it.
                    enqueueCallback { script -> applyInertia(script) }
                    addCommand(TurnTask(2))
                    addCommand(WheelTrack(wheel1))
                    addCommand(TurnTask(1))
                    addCommand(WheelTrack(wheel1))
                    enqueueCallback { script -> removeInertia(script) }
                }

                4 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[13]))
                }

                5 -> {
                    addCommand(TurnTask(1))
                    addCommand(MoonwalkRightTrack())
                    addCommand(MoonwalkLeftTrack())
                }

                6 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[5]))
                }
            }

            // Starting with the second step, a sweat animation follows with about a 60% chance,
            // since nextFloat must exceed 0.4.
            if (i >= 1) {
                if (random.nextFloat() > 0.4f) {
                    addCommand(PlayAnimationAction(animNames[4]))
                }
            }
            i++
        }

        addCommand(PlayAnimationAction(animNames[17], true))
    }

    /**
     * Sets the inertia mode that the script uses while the callback runs.
     */
    private fun applyInertia(script: Script) { inertiaMode = ScriptBase2.Inertia.INERTIA }

    private fun removeInertia(script: Script) { inertiaMode = ScriptBase2.Inertia.NO_INERTIA }

    /**
     * The same four workouts always play in order; only the sweat after the second, third and
     * fourth ones is random, drawn from lazyKey.
     */
    private fun addWorkoutSequence() {
        var i = 0
        (0..3).toList().forEach { value ->
            when (value) {
                0 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[6]))
                }

                1 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[7]))
                }

                2 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[8]))
                }

                3 -> {
                    addCommand(TurnTask(DirectionUtil.current.index))
                    addCommand(PlayAnimationAction(animNames[9]))
                }
            }

            if (i >= 1) {
                if (lazyKey.nextFloat() > 0.4f) {
                    addCommand(PlayAnimationAction(animNames[4]))
                }
            }
            i++
        }

        addCommand(PlayAnimationAction(animNames[17], true))
    }

    /**
     * Lotus position: start, 4 or 5 idle loops and finish. Then lotus face: start, 4 or 5 idle
     * loops, and one more loop that is levitation when nextInt(10) is 0 to 7, an 80% chance, and
     * plain idle otherwise.
     */
    private fun addPressSequence() {
        val random = Random(Clock.now())

        (0..1).toList().take(2).forEach { value ->
            when (value) {
                0 -> {
                    addCommand(PlayAnimationAction(animNames[18]))
                    val press2 = random.nextInt(4, 6)
                    for (i in 0 until press2) {
                        addCommand(PlayAnimationAction(animNames[19], true))
                    }
                    addCommand(PlayAnimationAction(animNames[20], true))
                }

                1 -> {
                    addCommand(PlayAnimationAction(animNames[21]))
                    val press2 = random.nextInt(4, 6)
                    for (i in 0 until press2) {
                        addCommand(PlayAnimationAction(animNames[22], true))
                    }
                    if (random.nextInt(10) < 8) {
                        addCommand(PlayAnimationAction(animNames[23], true))
                    } else {
                        addCommand(PlayAnimationAction(animNames[22], true))
                    }
                    addCommand(PlayAnimationAction(animNames[3], true))
                }
            }
        }
    }

    private fun addSlopeSequence() {
        // A count of 0 leaves the idle loop empty, so only the wheel start and finish play.
        addCommand(WheelTrack(0))
        addCommand(PlayAnimationAction(animNames[12]))
    }

    /**
     * Plays wheel start, then abs(duration) idle loops, then finish on track 0; a negative count
     * acts like a positive one. update waits until track 0 has drained.
     */
    inner class WheelTrack(private val duration: Int) : Action() {
        override val taskName: String = "wheel($duration)"

        override fun start() {
            inertiaMode = ScriptBase2.Inertia.INERTIA
            val zero = Vec2(0f)
            // Clears two velocity components before the wheel moves the actor through the motion
            // function.
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
            playAnimation(0, animNames[1], false)
            for (i in 1..abs(duration)) {
                playAnimation(0, animNames[0], false, true)
            }
            playAnimation(0, animNames[2], false, true)
        }

        override fun update(time: Float) = waitTrack(0, time)
    }

    inner class MoonwalkRightTrack : Action() {
        override val taskName: String = "moonwalkR"

        override fun start() {
            offset = getWorldPosition()
            // checkNotNull throws if playAnimation returns null, because update needs the moonwalk
            // entry.
            trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false))
            // The queued "rotation/0" ends the step: when it completes, the actor faces direction
            // 2 and the action finishes.
            playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                directionIndex = 2
                finish()
            }
            val zero = Vec2(0f)
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
        }

        override fun update(time: Float) {
            val point1 = offset
            val point2 = offset.add(Vec2(70f, 0f))
            // Progress is elapsed time over total time, clamped to [0, 1]; for example, trackTime
            // 1 with 3 remaining gives 0.25, which puts worldX 17.5 past the start.
            val r = (trackMoonwalk.trackTime / (trackMoonwalk.trackTime + trackMoonwalk.trackRemainingTime)).coerceAtLeast(0f).coerceAtMost(1f)
            actor.worldX = point1.x + (point2.x - point1.x) * r
        }
    }

    inner class MoonwalkLeftTrack : Action() {
        override val taskName: String = "moonwalkL"

        override fun start() {
            // Queued rather than played at once. This step does not refresh offset, so it moves
            // back over the span the right step used.
            trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false, true))
            playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                // Finishes facing direction 1, the direction the mixed sequence turned to before
                // the moonwalk.
                directionIndex = 1
                finish()
            }
        }

        override fun update(time: Float) {
            val point1 = offset
            val point2 = offset.add(Vec2(70f, 0f))
            val r = (trackMoonwalk.trackTime / (trackMoonwalk.trackTime + trackMoonwalk.trackRemainingTime)).coerceAtLeast(0f).coerceAtMost(1f)
            // Same progress as the right step, but moves from the far end, offset plus 70, back to
            // offset.
            actor.worldX = point2.x + (point1.x - point2.x) * r
        }
    }

    companion object
}
