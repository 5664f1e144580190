/*
 * Runs grandpa's coffee break: he reaches the bench seat, sits, and plays coffee idles while
 * holding a cup, until rain or an elapsed time over 180 sends him home. onStart queues the
 * approach, SitAction and PlayAction(3), attaches the cup to his hand, subscribes to "rain" and
 * posts a sticky "grandpa_coffee" event. Each onInit call then queues either one more random
 * PlayAction or the get-up-and-leave sequence. A separate cup skeleton loaded in onPrepare has its
 * walking track faded by speed in onUpdate. onFinished disposes that skeleton, drops the hand item
 * and undoes the subscription and sticky event.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.events.EventBus
import app.village.HumanSpineController
import graphics.math.Vec2
import mood.Mood
import rs.lib.mp.spine.SpineObject
import spine.actor.AnimationData
import spine.actor.SpineActor
import kotlin.math.max
import kotlin.math.min

class GrandpaCoffee(actor: SpineActor, private val mood: Mood, flags: Int = 0)
    : BaseScene("grandpa_coffee", actor, flags), EventBus.Listener<Any> {
    /**
     * Set only by onRainEvent; once true, the next onInit takes the leave branch.
     */
    private var raining = false
    /**
     * Null until loadSkeleton in onPrepare returns; disposed in onFinished.
     */
    private var cupActor: SpineActor? = null

    /**
     * Index 0 is the sitting pose and indices 1 to 3 are the coffee idles that PlayAction plays by
     * index.
     */
    private val animations = arrayOf(
            "bench/bench_sit",
            "coffee/idle", "coffee/idle2", "coffee/idle_sniff"
    )

    /**
     * Repeating bench_sit blends over 0.1, and switching into bench_sit or idle_sniff is instant;
     * every other pair uses the base timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == next && cur == animations[0]) return 0.1f
        if (listOf(animations[0], animations[3]).contains(next)) return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Other event types are ignored; once raining, queued PlayActions are dropped so no further
     * idles play before the exit.
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            raining = true
            removeCmd { it is PlayAction }
            addCommand(SetModeCommand("run"))
        }
    }

    /**
     * Runs after the property initializers above. Grandma is added to nearbyActors so the
     * separateFromNearbyActors call in each action's update takes her into account.
     */
    init {
        gravityEnabled = false
        spineActor.setSpeed(0.65f)
        nearbyActors.add(gameContext.grandmaActor)
    }

    /**
     * Only bench_sit maps to "rotation/0", and only when z is true; it yields null when z is
     * false.
     */
    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        return when {
            walkAnim == animations[0] -> if (z) "rotation/0" else null
            else -> super.getFlipAnimation(walkAnim, z)
        }
    }

    override fun onInit() {
        // Exit order matters: he stands up with the cup restored, routes to node 2, then
        // DoneAction, HomeInTask and EndAction. The return keeps a PlayAction from being queued
        // after EndAction.
        if (raining || elapsedTime > 180) {
            addCommand(GetUpAction())
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        // Otherwise exactly one random coffee idle is queued per onInit call.
        addCommand(PlayAction(lazyKey.nextInt(1, 4)))
    }

    /**
     * Hides the hand cup, plays animations[index] once on track 0, and finishes when waitTrack
     * sees track 0 done.
     */
    inner class PlayAction(private val index: Int) : Action() {
        override val taskName: String
            get() = "action(${index})"

        override fun update(dt: Float) {
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
        }

        override fun start() {
            setCupVisible(false)
            playAnimation(0, animations[index], false)
        }
    }

    /**
     * Puts the hand cup back before replaying the sitting pose for standing up.
     */
    inner class GetUpAction() : Action() {
        override val taskName: String
            get() = "getup"

        override fun update(dt: Float) {
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
        }

        override fun start() {
            setCupVisible(true)
            playTrack(0, AnimationData(animations[0], false, false, true))
        }
    }

    /**
     * Plays the sitting pose once and leaves cup visibility unchanged.
     */
    inner class SitAction() : Action() {
        override val taskName: String
            get() = "sit"

        override fun update(dt: Float) {
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
        }

        override fun start() {
            playAnimation(0, animations[0], false)
        }
    }

    /**
     * Removes the sticky event posted in onStart so it does not remain on the bus once the scene
     * ends.
     */
    override fun onFinished() {
        cupActor?.dispose()
        human.removeItem("cup_of_coffee")
        eventBus.unsubscribeFromAll(this)
        eventBus.removeSticky("grandpa_coffee")
        super.onFinished()
    }


    /**
     * The seat target is the bench seat x for this actor at y 65. With flag 1 he spawns at 34 with
     * that vector; otherwise he leaves home, may stretch first when his mood wants it and his
     * hands are empty, and then moves with that offset. Sitting and the sniff idle (index 3)
     * follow in both cases.
     */
    override fun onStart() {
        directionIndex = 1
        val d = Vec2(gameContext.benchController.getSeatX(actor), 65f)
        if (hasFlag(1)) {
            spawn(34, d)
        } else {
            addHomeOutSpawn()
            if (mood.wantsStretch() && !human.isHoldingItem) addCommand(StretchState())
            val moveAction = MoveAction2(34, MoveAction2.MoveType.MOVE_OFFSET)
            moveAction.offset = d
            addCommand(moveAction)
        }
        addCommand(SitAction())
        addCommand(PlayAction(3))
        setCupVisible(true)
        eventBus.subscribe("rain", this)
        // The sticky post announces the running scene on the bus; onFinished removes it.
        eventBus.post(EventBus.Event("grandpa_coffee", this, sticky = true))
    }

    /**
     * Starts false, so the first setCupVisible(true) attaches the cup; repeated calls with the
     * same value do nothing.
     */
    private var cupVisible = false
    private fun setCupVisible(visible: Boolean) {
        if (visible == cupVisible) return
        cupVisible = visible
        if (cupVisible) {
            human.attachItemToHand(1, 0, "cup_of_coffee", null, 1f, 1f,
                    Vec2(10.0f, 0.0f), Vec2(0.0f), 0.0f, 0.0f)
        } else {
            human.removeItem("cup_of_coffee")
        }
    }

    /**
     * Track 1 alpha is speed divided by 1.5, clamped to 0..1: standing still gives 0, speed 0.75
     * gives 0.5, and speed 1.5 or more gives 1.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // The walking track of the cup fades in with the current speed
        cupObject?.state?.getCurrent(1)?.setAlpha(min(max(velocity.length() / 1.5f, 0.0f), 1.0f))
    }

    /**
     * The only subscription is "rain", so each event is handled as an EventBus.Event.
     */
    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    override fun onPrepare() {
        super.onPrepare()
        // The cup skeleton is ready only after loading, so cupObject stays null until then and
        // every use goes through safe calls.
        cupActor = loadSkeleton("cup_of_coffee", "idle", 1f) { initSpineAnimations(it) }
    }

    /**
     * Mix 0.5 between cup animations; idle loops on track 0 and idle_walk loops on track 1
     * starting invisible, and onUpdate raises its alpha with speed.
     */
    private fun initSpineAnimations(spineActor: SpineActor) {
        cupObject?.setDefaultMix(0.5f)
        cupObject?.setAnimation(0, "idle", true)
        cupObject?.setAnimation(1, "idle_walk", true)?.setAlpha(0.0f)
    }

    /**
     * Read through cupActor on each access, so it stays null until the skeleton has loaded.
     */
    private val cupObject: SpineObject?
        get() = cupActor?.spineObject

    companion object
}
