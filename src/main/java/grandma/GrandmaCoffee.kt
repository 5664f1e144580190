/*
 * Runs grandma's coffee routine at the bench seat with a cup held in her hand. doStart posts a
 * sticky event, places the actor, attaches the cup and subscribes to "rain" and "disappear".
 * onInit queues the idle step, which hides the cup. After rain or more than 180 seconds it instead
 * queues the end step, which shows the cup again, followed by the route home. GrandmaCoffeeAction
 * steps index into animations: 0 is start, 1 is end and 2 is idle.
 */
package grandma

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.events.EventBus.Event
import app.events.EventBus.Listener
import app.village.HeldItemBase
import app.village.HumanSpineController
import graphics.math.Vec2
import spine.actor.SpineActor

class GrandmaCoffee(actor: SpineActor, index: Int = 0) : DanceScriptBase("grandma_coffee", actor, index), Listener<Event> {
    private var raining = false
    /**
     * Loaded in onPrepare and disposed in doFinish. doFinish throws if onPrepare never ran.
     */
    private lateinit var cupActor: SpineActor
    /**
     * Lets setCupVisible attach or remove the cup only when the state actually changes.
     */
    private var cupVisible = false
    private val animations = arrayOf("coffee/start", "coffee/end", "coffee/idle")

    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == animations[1]) {
            return 0.25f
        }
        // The start animation cuts with no blend, while the end animation blends in 0.25 s.
        if (cur == animations[0]) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    private fun setCupVisible(z: Boolean) {
        // Throws IllegalStateException if the spine actor cannot hold items.
        check(spineActor is HeldItemBase)
        if (z == cupVisible) return
        cupVisible = z
        if (z) {
            (spineActor as HeldItemBase).attachItemToHand(0, 0, "cup", null, 1f, 1f, Vec2(10f, 0f), Vec2(0f), 0f, 0f)
        } else {
            (spineActor as HeldItemBase).removeItem("cup")
        }
    }

    override fun doFinish() {
        super.doFinish()
        cupActor.dispose()
        // Removes the cup from the human even if cupVisible is already false.
        human.removeItem("cup")
        eventBus.unsubscribeFromAll(this)
        eventBus.removeSticky("grandma_coffee")
    }

    override fun doStart() {
        directionIndex = 1
        eventBus.post(Event("grandma_coffee", this, sticky = true))
        val vec2 = Vec2(gameContext.benchController.getSeatX(actor), 65f)
        // With flag 1 the actor spawns at the seat and no start step is queued. Otherwise it walks
        // from home spawn 1 and then plays step 0.
        if (hasFlag(1)) {
            spawn(34, vec2)
        } else {
            addHomeOutSpawn(1)
            var moveAction2 = MoveAction2(34, MoveAction2.MoveType.MOVE_OFFSET_EXACT)
            moveAction2 = moveAction2.apply { offset = vec2 }
            addCommand(moveAction2)
            addCommand(GrandmaCoffeeAction(0))
        }
        // The cup is attached before super.doStart runs.
        setCupVisible(true)
        super.doStart()
        eventBus.subscribe("rain", this)
        eventBus.subscribe("disappear", this)
    }

    override fun onEvent(event: Event) {
        val str = event.type
        if (str == "rain") {
            raining = true
            // Removes every queued coffee action, including any end step.
            removeCmd { it is GrandmaCoffeeAction }
            addCommand(SetModeCommand("run"))
        } else if (str == "disappear") {
            val script = checkNotNull(event.sender)
            if (script.actor.name == "tractor" && getTargetActor() == script.actor) {
                setHeadVariation(HumanSpineController.HeadVariation.RANDOM)
            }
        }
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == animations[1]) if (z) "rotation/0" else null else super.getFlipAnimation(walkAnim, z)
    }

    override fun onInit() {
        // The end step shows the cup again before the route home.
        if (raining || elapsedTime > 180f) {
            addCommand(GrandmaCoffeeAction(1))
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        // The idle step hides the cup.
        addCommand(GrandmaCoffeeAction(2))
    }

    override fun onPrepare() {
        super.onPrepare()
        cupActor = loadSkeleton("cup", "animation", 1f) {
            it.spineObject.setAnimation(0, "animation", true)
        }
    }

    inner class GrandmaCoffeeAction(private val step: Int) : Action() {
        private val type3 = "action"

        override fun describe(): String {
            return type3
        }

        override fun update(f: Float) {
            separateFromNearbyActors(f)
            waitTrack(0, f)
        }

        override fun start() {
            if (step == 2) {
                setCupVisible(false)
            } else if (step == 1) {
                setCupVisible(true)
            }
            playAnimation(0, animations[step], false)
        }
    }

    companion object GrandmaCoffeeCompanion

    init {
        // The spine actor plays at 0.65 speed.
        spineActor.setSpeed(0.65f)
        gravityEnabled = false
        nearbyActors.add(gameContext.grandpaActor)
    }
}
