/*
 * Scripts a shaman dance for the grandpa character as a queue of commands. onStart picks a random
 * pair of nav nodes. It then either spawns him partway between them (flag 1) or queues the walk
 * out of the house to that spot, and queues the start, idle and dance animations. It also mirrors
 * him and attaches the "buben" item to his hand, while onPrepare loads a hidden "buben" spine
 * actor and adds it to the game container once loaded. After start the scene listens for "rain"; a
 * rain event during a shaman animation replaces the queue with finish, joy jump and the route
 * home, like the chain onInit queues.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import app.village.HumanSpineController
import graphics.math.Vec2
import mood.Mood

class ShamanScene(spineActor: SpineActor, private val mood: Mood, flag: Int = 0) : BaseScene("grandpa_shaman", spineActor, flag), EventBus.Listener<Any> {

    private val animations = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump",
    )

    /**
     * Listed animations use "rotation/0" when z is true and no flip animation otherwise; every
     * other name falls back to the base rule.
     */
    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        if (animations.contains(walkAnim)) {
            return if (z) "rotation/0" else null
        }
        return super.getFlipAnimation(walkAnim, z)
    }

    override fun onInit() {
        addCommand(PlayAnimationAction(animations[1]))
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    override fun onAttach() {
        super.onAttach()
        // Clears any subscription left from an earlier attach; the "rain" subscription is made
        // again only at the end of onStart.
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        // Keys and values are node pairs, so the random entry is either (2, 0) or (3, 1).
        val type = mapOf(2 to 0, 3 to 1)
        val entry = type.entries.random()
        // The factor lies in [0.4, 0.6); the negated offset points from the value node back toward
        // the key node, so factor 0.5 with pair (2, 0) places him midway between nodes 0 and 2.
        val offsetFactor = 0.4f + 0.2f * lazyKey.nextFloat()
        var vOffset = navGrid.getNode(entry.value).pos.copy().subtract(navGrid.getNode(entry.key).pos.copy())
        vOffset = vOffset.multiplyScalar(offsetFactor)
        if (hasFlag(1)) {
            spawn(entry.value, vOffset.negate())
        } else {
            addHomeOutSpawn()
            // The stretch is queued only when mood is low and his hands are free.
            if (mood.isLow() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            // For node 1 he first walks through node 3 before moving to the offset spot.
            if (entry.value == 1) {
                addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
            }
            val a = MoveAction2(entry.value, MoveAction2.MoveType.MOVE_OFFSET)
            a.offset = vOffset.negate()
            addCommand(a)
        }
        addCommand(PlayAnimationAction(animations[0]))
        addCommand(PlayAnimationAction(animations[2]))
        addCommand(PlayAnimationAction(animations[3]))
        // Half the time a second idle follows the dance.
        if (lazyKey.nextBoolean()) {
            addCommand(PlayAnimationAction(animations[2]))
        }
        human.mirrored = true
        val scale = 1f
        human.attachItemToHand(1, 0, "buben", null, 0f, scale, Vec2(0F, -25F))
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    override fun onPrepare() {
        super.onPrepare()
        val skin = SpineActor(landscape)
        skin.isVisible = false
        skin.name = "buben"
        skin.assetName = "grandpa"
        skin.assetDir = "grandpa"
        skin.assetFiles = arrayOf("buben.skel")
        skin.setAnimationName("animation")
        skin.scale = 1f
        skin.loadThen {
            val context = gameContext
            if (!context.isDisposed) {
                context.getContainer().addChild(skin)
            }
        }
    }

    override fun onEvent(o: Any) {
        onRainEvent(o as EventBus.Event)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.type != "rain") return
        // Rain is ignored unless track 0 plays one of this scene's animations, so walking out or
        // going home is never interrupted.
        if (!animations.contains(spineActor.trackNames[0])) return
        interruptCommands()
        addCommand(PlayAnimationAction(animations[1]))
        addCommand(PlayAnimationAction(animations[4]))
        addCommand(RouteToNodeCommand(2))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
        // Each accepted rain event adjusts the mood by 0.5.
        mood.adjust(0.5f)
    }

    companion object
}
