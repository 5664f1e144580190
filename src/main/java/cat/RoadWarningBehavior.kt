/*
 * Drives a cat activity plan that starts on launch and is cut short by road warnings. Launching
 * subscribes to "beware_road" and picks a starting level. Each init step either visits an
 * available target or moves to the next activity. A "beware_road" event makes the cat run away,
 * and disposal drops every subscription.
 */
package cat

import app.animal.action.VisitTargetAction
import spine.actor.SpineActor
import app.events.EventBus
import village.MapLevel
import app.layers.RandomUtils
import rs.core.p
import kotlin.random.Random

class RoadWarningBehavior(actor: SpineActor) : CatBehavior(actor), EventBus.Listener<Any> {

    override
    fun onInit() {
        val target = getVisitTarget()
        if (target != null && target.isAvailable()) {
            addCommand(VisitTargetAction(target))
            return
        }

        pickNextActivity()
    }

    override
    fun onDispose() {
        eventBus.unsubscribeFromAll(this)
    }

    override
    fun onLaunch() {
        eventBus.subscribe("beware_road", this)
        planActivity()
    }

	override fun onEvent(obj: Any) {
	    handleBewareRoad(obj as EventBus.Event)
	}
    
    fun handleBewareRoad(event: EventBus.Event) {
        if (verbose || getView().isDebug()) {
            p("===${actor.name}.onEvent(${event.type})")
        }

        if (event.type == "beware_road") {
            runAway()
        }
    }

    private fun planActivity() {
        resetState()
        val bowlController = gameContext.treeController
        val initialLevel = when {
            // && binds tighter than ||, so a bench start needs either an attached and filled bowl,
            // or a pending "grandma_bench" event on its own; "fishing" is checked only when
            // neither holds.
            bowlController.isBowlAttached() && bowlController.hasFill() || eventBus.hasEvent("grandma_bench") -> MapLevel.LevelId.BENCH
            eventBus.hasEvent("fishing") -> MapLevel.LevelId.TREE
            else -> RandomUtils.pickRandom(getMap().getLevels()).getLevelId()
        }

        setLevel(initialLevel)
        directionIndex = if (lazyKey.nextBoolean()) 1 else 2

        // Half of the backyard starts hand the cat to the backyard as a visitor and skip
        // startActivity.
        if (getLevel() == MapLevel.LevelId.BACKYARD && Random.nextFloat() < 0.5f) {
            getMap().getBackyard().addVisitor(this)
            return
        }

        startActivity()
    }
}
