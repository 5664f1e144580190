/*
 * Runs the dog's bench plans. Entering sends the dog to the bench when music or a grandpa or
 * grandma bench event is active, and otherwise to a random level of its character state. Each init
 * picks a move toward a slot, an enabled target or the default plan.
 */
package app.behavior

import app.animal.action.MoveAction
import app.animal.action.VisitTargetAction
import app.events.EventBus
import app.layers.RandomUtils
import rs.core.print
import spine.actor.SpineActor
import village.MapLevel
import kotlin.math.abs

/**
 * Enters its level in onEnter; chooses one plan in onInit (each time its queue runs out) and
 * subscribes to the beware_road event only while executing.
 */
class DogScript(dog: SpineActor, val variant: Int) : DogBehavior(dog) {
    /**
     * Order of preference: a slot layout wins and ends init, then an enabled script found by
     * findScript, then startDefault.
     */
    override fun onInit() {
        val slotLayout = findSlotLayout()
        if (slotLayout != null) {
            addCommand(MoveAction(slotLayout.getTargetPoint(this)))
            val slot = RandomUtils.pick(slotLayout.slots)
            setTargetSlot(slot.slot)
            return
        }
        val script = findScript()
        if (script != null && script.isEnabled) {
            addCommand(VisitTargetAction(script))
            return
        }
        startDefault()
    }

    override fun onExit() {
        this.eventBus.unsubscribe("beware_road", this)
    }

    override fun onEnter() {
        // Fails with IllegalStateException unless the actor's scale is within 1e-6 of the
        // 0.09374999 set in DogActor's init.
        check(abs(this.actor.scale - 0.09374999f) < 1e-6f)
        eventBus.subscribe("beware_road", this)
        sitOnBench()
    }

    private fun sitOnBench() {
        prepareSpine()
        val location = if (eventBus.hasEvent("music_play") || eventBus.hasEvent("grandpa_bench") || eventBus.hasEvent("grandma_bench")) {
            MapLevel.LevelId.BENCH
        } else {
            RandomUtils.pick(characterState.getLevels()).levelId
        }
        setTargetLevel(location)
        // Random facing, 1 or 2 with equal odds, taken from lazyKey.
        directionIndex = if (lazyKey.nextBoolean()) 1 else 2
        playBenchIdle()
    }

    override fun handleFetchEvent(event: EventBus.Event) {
        if (verbose || spineActor.isDebug()) {
            print("===${actor.name}.onEvent(${event.type})")
        }
        // Only "beware_road" is acted on; other event types reach only the debug print.
        when(event.type) {
            "beware_road" -> {
                onBewareRoad()
            }
        }
    }

    override fun onEvent(value: Any) {
        handleFetchEvent(value as EventBus.Event)
    }

    /** The bench plan this script runs: its variant (0..4; 4 keeps the dog from playing). */
    fun getMode(): Int = variant
}
