/*
 * Builds a woodcutting routine for the actor as one command queue in onStart. The actor leaves
 * home or spawns, walks to node 35, chops a mood-dependent number of times, collects firewood,
 * walks back to node 2 and goes home. Mood sets the chop count, the chance of sweat and idle
 * pauses, and whether a stretch comes first. A firewood prop is loaded in onPrepare,
 * CollectFirewood attaches the firewood item to the hand, and onExit removes it. A rain event
 * removes the queued animation commands.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.events.EventBus
import color.ColorTransforms
import graphics.math.Vec2
import mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimationData
import spine.actor.SpineActor
import runtime.Clock
import kotlin.random.Random

class GrandpaWoodcutter(actor: SpineActor, private val mood: Mood, index: Int = 0): BaseScene("grandpa_woodcutter", actor, index), EventBus.Listener<Any> {

    private val animNames =
        arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

    override fun playTrack(index: Int, anim: AnimationData): SpineTrackEntry? {
        val te = super.playTrack(index, anim)
        // After the base track starts, every colour slot gets brightness 1 when the animation is
        // the prefix's "/0" animation, and -1 for any other.
        val gray = if (anim.name == spineActor.animationPrefix + "/0") 1f else -1f
        for (slotName in BaseScene.colorSlotNames) {
            spineObject.setSlotColorTransform(slotName, ColorTransforms.brightness(gray))
        }
        return te
    }

    override fun getFlipAnimation(walkAnim: String, collisionDirection: Boolean): String? {
        // The finish and collect animations flip through rotation/0 instead of the base class's
        // choice.
        if (walkAnim == animNames[1] || walkAnim == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }
        return super.getFlipAnimation(walkAnim, collisionDirection)
    }

    override fun onInit() {
    }

    override fun onExit() {
        super.onExit()
        eventBus.unsubscribeFromAll(this)
        // Removes the firewood item so it does not stay on the human after the scene ends.
        human.removeItem("firewood")
    }

    override fun onStart() {
        // The actor starts hidden at node 2, 2 units further in z; the routine returns to the same
        // node before going home.
        val idleNode = navGrid.getNode(2).position
        actor.worldX = idleNode.values[0]
        actor.worldZ = idleNode.values[1] + 2
        actor.isVisible = false
        // With flag 1 the actor spawns at node 35. Otherwise it leaves home, may stretch first
        // when sleepy and empty-handed, and routes to node 35.
        if (hasFlag(1)) {
            spawn(35)
        } else {
            addHomeOutSpawn()
            if (mood.isSleepy && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            addCommand(RouteToNodeCommand(35))
        }
        addCommand(PlayAnimationAction(animNames[0]))
        // Seeded from the current clock, so the chop sequence differs between starts.
        val rnd = Random(Clock.now())
        // There are at least 8 chops: energy 0.25 gives 4, which is raised to 8, while energy 1
        // gives 18.
        val n = (mood.energy * 18).toInt().coerceAtLeast(8)
        var i = 0
        while (i < n) {
            // nextInt(0, 5) yields 0 to 4. Values 0 and 1 pick the two failed chops, and 2 to 4
            // pick a normal chop, so 3 in 5 chops succeed.
            when (rnd.nextInt(0, 5)) {
                0 -> {
                    addCommand(ChopWood("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                }

                1 -> {
                    addCommand(ChopWood("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                }


                else -> {
                    addCommand(ChopWood("woodcutter/choop_wood", "chop.ogg"))
                    // && binds tighter than ||, so fatigue 1 always adds an idle and fatigue 2
                    // adds one with chance 0.33.
                    if (mood.fatigue == 1 || mood.fatigue == 2 && rnd.nextFloat() < .33f) {
                        addCommand(PlayAnimationAction("woodcutter/choop_wood_idle"))
                    }

                }
            }

            // The sweat chance falls with energy: energy 0.75 gives 0.5 * sqrt(0.25) = 0.25, and
            // energy 0 gives 0.5.
            val t = .5f * kotlin.math.sqrt(1 - mood.energy)
            if (rnd.nextFloat() < t) {
                addCommand(PlayAnimationAction(animNames[2]))
            }
            i++
        }

        // After the loop come the finish, collect, turn, route and move back to node 2, then
        // DoneAction, going home and EndAction, in that order.
        addCommand(PlayAnimationAction(animNames[1]))
        addCommand(CollectFirewood())
        addCommand(TurnTask(2))
        addCommand(RouteToNodeCommand(2))
        addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
        // Only rain is subscribed here; onExit unsubscribes.
        eventBus.subscribe("rain", this)
    }

    override fun onPrepare() {
        super.onPrepare()
        // firewood prop, added to the scene once loaded
        val firewood = SpineActor(landscape).apply {
            visible = false
            name = "firewood"
            assetName = "grandpa"
            assetDir = "grandpa"
            assetFiles = arrayOf("firewood.skel")
            setAnimationName("animation")
            scale = 1f
        }
        // The prop is added to gameContext.container only if the context has not been disposed
        // when loading finishes.
        firewood.loadThen {
            Companion.addFirewoodToScene(this@GrandpaWoodcutter, firewood, it)
        }
    }

    inner class CollectFirewood: Action() {

        override val taskName: String = "collect"

        override fun start() {
            this@GrandpaWoodcutter.playAnimation(0, "woodcutter/choop_wood_collect", false)
        }

        override fun update(elapsed: Float) {
            // The hand attachment is made from update through runOnce with key 0, not in start.
            runOnce(0, elapsed) {
                moveFirewoodToSpot(this@GrandpaWoodcutter)
            }
        }

        private fun moveFirewoodToSpot(w: GrandpaWoodcutter) {
            // draw firewood
            w.human.attachItemToHand(0, 2, "firewood", null, 0f, 1f, Vec2(0f), Vec2(-10f, -91f), .5f)
        }
    }

    inner class ChopWood(private val animName: String, private val soundName: String): PlayAnimationAction(animName) {

        override fun start() {
            // The sound is tied to the animation's timeline: only callbacks of type 5 named snd
            // play soundName, placed through applySoundPosition.
            val te = this@GrandpaWoodcutter.playAnimation(0, animName, false)
            // play the chop sound on the animation's "snd" event
            te?.setListener { _, type, _, eventName ->
                if (type == 5 && eventName == "snd") {
                    this@GrandpaWoodcutter.applySoundPosition(this@GrandpaWoodcutter.playSound(soundName))
                }
            }
        }

    }

    override fun onEvent(e: Any) {
        onRainEvent(e as EventBus.Event)
    }

    companion object {
        private fun addFirewoodToScene(w: GrandpaWoodcutter, firewood: SpineActor, loaded: SpineActor) {
            val lw = w.gameContext
            if (lw.disposed) return
            lw.container.addChild(firewood)
        }

        private fun isAnimationEvent(c: Action): Boolean {
            // Used as the rain filter; ChopWood is itself a PlayAnimationAction.
            return c is PlayAnimationAction || c is ChopWood
        }
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.type == "rain") {
            // Matches the start, chop, idle, sweat and finish commands, but not CollectFirewood,
            // the turn, route and move commands, or the home and end commands.
            removeCmd { isAnimationEvent(it) }
        }
    }
 }
