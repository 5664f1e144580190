/*
 * Runs grandpa's mushroom walk: he carries a basket to nav node 36 and paces back and forth near
 * it, sometimes playing a mushroom animation, until rain or an elapsed time over 120 sends him
 * home. onStart stores node 36's position, spawns or routes him there, attaches the basket and
 * subscribes to "rain". Each onInit call queues either the exit or an optional animation plus one
 * turn or step relative to the basket. A rain event only sets the flag and switches to run mode;
 * queued commands stay in place.
 */
package app.grandpa

import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.events.EventBus
import app.layers.WeightedPicker
import app.village.HumanSpineController
import graphics.math.Vec2
import mood.Mood
import spine.actor.SpineActor
import app.animal.action.MoveAction2
import util.DirectionUtil

class GrandpaMushrooms(actor: SpineActor, private val mood: Mood, flags: Int = 0)
    : BaseScene("grandpa_mushrooms", actor, flags), EventBus.Listener<Any> {
    /**
     * Read by onInit to decide whether to leave.
     */
    private var raining = false

    private val animations = arrayOf(
            "pluck_the_mushroom/it_seemed",
            "pluck_the_mushroom/pluck_the_mushroom"
    )

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            raining = true
            addCommand(SetModeCommand("run"))
        }
    }

    /**
     * Both mushroom animations map to "rotation/0" when z is true and to null when it is false.
     */
    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        return when {
            walkAnim == animations[0] || walkAnim == animations[1] -> if (z) "rotation/0" else null
            else -> super.getFlipAnimation(walkAnim, z)
        }
    }

    override fun onInit() {
        if (raining || elapsedTime > 120) {
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            // Restores normal speed after the 0.6 pacing speed set below.
            spineActor.setSpeed(1f)
            return
        }

        // Three equal weights; picking 0 matches no branch, so only the turn or step below is
        // queued.
        when (WeightedPicker(*arrayOf(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2))).pick()) {
            1 -> {
                addCommand(PlayAnimationAction(animations[0]))
            }
            2 -> {
                addCommand(PlayAnimationAction(animations[1]))
            }
        }
        // dx is basket x minus grandpa x. With basket at 100 and grandpa at 300, dx is -200:
        // facing dir 0 he turns, while facing dir 1 he gets offset 200 - 50 = 150.
        val dx = basketOffset.getValues()[0] - getWorldPosition().getValues()[0]
        val dir = if (actor.direction == 1) 1 else 0
        // Turn back when walked too far from the basket, otherwise step along
        if ((dx > 700 && dir != 0) || (dx < 0 && dir == 0)) {
            addCommand(TurnTask(DirectionUtil.reverse(actor.direction)))
            return
        }
        // Negating dx cancels the basket-relative distance, and the 50 sets the step: -50 when dir
        // is 1, +50 when dir is 0.
        val offset = -dx + if (dir != 0) -50 else 50
        val moveAction = MoveAction2(basketLayer, MoveAction2.MoveType.MOVE_OFFSET)
        moveAction.offset = Vec2(offset, 0.0f)
        addCommand(moveAction)
        spineActor.setSpeed(0.6f)
    }

    /**
     * Zero until onStart copies node 36's position into it.
     */
    private var basketOffset = Vec2(0.0f, 0.0f)
    private val basketLayer = 36
    /**
     * The base cleanup runs before the basket is removed and the subscription ends.
     */
    override fun onFinished() {
        super.onFinished()
        human.removeItem("basket")
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        basketOffset = navGrid.getNode(basketLayer).position
        if (hasFlag(1)) {
            teleport(basketOffset)
        } else {
            addHomeOutSpawn()
            if (mood.wantsStretch() && !human.isHoldingItem) addCommand(StretchState())
            addCommand(RouteToNodeCommand(basketLayer))
        }
        // Mirroring is set before the basket attaches to hand 1, and both happen for spawned and
        // walking starts alike.
        human.mirrored = true
        human.attachItemToHand(1, 1, "basket", null, 0.0f, 1.0f,
                Vec2(0.0f, -45.0f))
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    /**
     * Events come only from the "rain" subscription, so each is handled as an EventBus.Event.
     */
    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    override fun onPrepare() {
        super.onPrepare()
        // Loads the basket skeleton; the returned actor is not kept.
        loadSkeleton("basket", "animation", 1f)
    }

    companion object
}
