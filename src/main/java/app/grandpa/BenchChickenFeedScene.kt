/*
 * A bench scene: the actor walks to a seat offset from node 34, sits, and plays idle or
 * chicken-feeding animations until rain or elapsed time sends it home. onStart queues the
 * approach, the sit and a first feeding animation, then subscribes to rain events. Each time
 * onInit runs it either queues the leave sequence or one more weighted-random IndexedAction. The
 * rainy flag, set by onEvent, and pendingFeed, shared by every IndexedAction, are the state that
 * links these steps.
 */
package app.grandpa

import spine.actor.AnimationData
import spine.actor.SpineActor
import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.events.EventBus
import app.layers.WeightedPicker
import app.village.HumanSpineController
import mood.Mood
import graphics.math.Vec2

class BenchChickenFeedScene constructor(
    actor: SpineActor,
    private val mood: Mood,
    mode: Int = 0,
) : BaseScene("grandpa_bench_chicken_feed", actor, mode), EventBus.Listener<EventBus.Event> {

    /**
     * Set only by a rain event and read in onInit to choose the leave path.
     */
    private var rainy = false
    /**
     * IndexedAction plays these by position, so index 0 must stay the sit animation, which
     * GetUpAction and the transition and flip overrides also use.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken",
    )
    /**
     * Candidate indices 1, 2 and 3 carry 1, 1 and 2, so the feeding animation has twice the share
     * of either idle.
     */
    private val timeline = WeightedPicker(
        *arrayOf(
            Pair(1F, 1),
            Pair(1F, 2),
            Pair(2F, 3),
        ),
    )
    /**
     * Lets the chicken feed fire at most once per feeding play. start resets it.
     */
    private var pendingFeed = true

    init {
        gravityEnabled = false
        nearbyActors.add(gameContext.getBenchRotation())
    }

    /**
     * Repeating the sit animation on itself blends in 0.1, and every other pair uses the base
     * timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == next) {
            if (cur == animNames[0]) {
                return 0.1F
            }
        }
        return super.getTransitionTime(cur, next)
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            rainy = true
            // Also switches the actor to run mode at once, not only at the next onInit.
            addCommand(SetModeCommand("run"))
        }
    }

    /**
     * While seated, a turn uses "rotation/0" and a non-turning change gets no flip animation.
     */
    override fun getFlipAnimation(walkAnim: String, turning: Boolean): String? {
        if (walkAnim == animNames[0]) {
            return if (turning) "rotation/0" else null
        }
        return super.getFlipAnimation(walkAnim, turning)
    }

    override fun onInit() {
        // Rain, or more than 120 of elapsed time, queues get up, walk to node 2, home and end.
        // Otherwise one more random animation plays.
        if (rainy || elapsedTime > 120) {
            addCommand(GetUpAction())
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        val animIdx = timeline.pick() as Number
        addCommand(IndexedAction(animIdx.toInt()))
    }

    override fun onFinished() {
        super.onFinished()
        // Matches the subscribe at the end of onStart, so a finished scene stops receiving rain.
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        addHomeOutSpawn()
        if (mood.isTired() && !human.isHoldingItem) {
            addCommand(StretchState())
        }
        val offset = Vec2(gameContext.benchController.getSeatX(actor), 65F)
        // Node 34 is the same node the chickens are fed at. The y offset is fixed at 65 and x
        // comes from the bench seat for this actor.
        val s = MoveAction2(34, MoveAction2.MoveType.MOVE_OFFSET)
        s.offset = offset
        addCommand(s)
        addCommand(SitAction())
        // Opens with the feeding animation before any random choice from onInit.
        addCommand(IndexedAction(3))
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    inner class SitAction() : Action() {
        private val name: String = "sit"

        override fun describe(): String = name

        override fun update(delta: Float) {
            waitTrack(0, delta)
            separateFromNearbyActors(delta)
        }

        override fun start() {
            playAnimation(0, animNames[0], false)
        }
    }

    inner class GetUpAction() : Action() {
        private val name: String = "getup"

        override fun describe(): String = name

        override fun update(delta: Float) {
            waitTrack(0, delta)
            separateFromNearbyActors(delta)
        }

        override fun start() {
            // Plays the sit animation again, with the AnimationData flags instead of a plain
            // playAnimation call.
            playTrack(0, AnimationData(animNames[0], false, false, true))
        }
    }

    inner class IndexedAction(private val animIndex: Int) : Action() {
        private val label = "action(" + animIndex + ")"
        override fun describe(): String = label

        override fun update(delta: Float) {
            val entry = spineActor.trackEntries[0]
            // the feeding animation triggers node 34 once, past its halfway point
            if (animIndex == 3 && pendingFeed && entry != null) {
                val dur = entry.trackDuration
                // Progress is time over duration. A duration of 4 at time 2.2 gives 0.55, which
                // passes the 0.5 check.
                val p = entry.trackTime / dur
                if (p > 0.5F) {
                    gameContext.getChickens().feed(34)
                    pendingFeed = false
                }
            }
            waitTrack(0, delta)
            separateFromNearbyActors(delta)
        }

        override fun start() {
            pendingFeed = true
            playAnimation(0, animNames[animIndex], false)
        }
    }

    companion object
}
