/*
 * Keeps up to two holiday visitors walking the streets while active. Slot 0 is shown at once and
 * keeps looping. Slot 1 appears only after a random timer delay, and once it walks off it is
 * disposed and the timer restarts. setActive drives activation, each DelayTimer tick calls
 * showVisitor(1), and each visitor's onExit routes to onVisitorExit, which either sends it out
 * again or disposes it and empties its slot.
 */
package app.galvira

import app.creature.GentlemanCreature
import app.creature2.Moroz
import app.layers.RandomUtils
import app.time.DelayTimer
import app.winter.WinterDecorations
import brivefen.StreetWalkScript
import app.util.DelayRange
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import app.time2.NameHashes
import app.location2.LocationInfo

internal class HolidayVisitorManager(
    private val host: MenController
) {
    private val timerListener: ObjectEventListener<DelayTimer>
    private val visitorExitListener: ObjectEventListener<ActorEvent>
    /**
     * Index 0 holds the primary visitor and index 1 the one shown on the timer; null marks an
     * empty slot.
     */
    private val visitors = arrayOfNulls<Moroz>(2)
    private var active = false
    private var visitorKind: String? = null
    private var pendingVisitorKind: String? = null
    private var timer = DelayTimer(1000L, 1)

    init {
        timerListener = object : ObjectEventListener<DelayTimer> {
            override fun onEvent(value: DelayTimer) {
                onTimerTick(value)
            }
        }
        timer.tickEvent.addListenerNow(timerListener)
        visitorExitListener = object : ObjectEventListener<ActorEvent> {
            override fun onEvent(value: ActorEvent) {
                onVisitorExit(value)
            }
        }
    }

    fun clearVisitors() {
        for (index in visitors.indices) {
            val visitor = visitors[index] ?: continue
            visitor.target = null
            visitor.onExit.unsubscribe(visitorExitListener)
            if (!visitor.isDisposed) {
                visitor.dispose()
            }
            visitors[index] = null
        }
        timer.tickEvent.unsubscribe(timerListener)
        if (timer.isRunning()) {
            timer.stop()
        }
    }

    /**
     * Turning on picks the primary kind from the location: "moroz" where isMorozRegion holds, with
     * "claus" queued as the second kind, otherwise "claus" alone. Turning off only stops the
     * timer; visitors already out finish their walk, and onVisitorExit then disposes them because
     * active is false.
     */
    fun setActive(isActive: Boolean) {
        if (active == isActive) {
            return
        }
        active = isActive
        if (!isActive) {
            if (timer.isRunning()) {
                timer.stop()
            }
            return
        }
        val season = host.welriVex.context.location.info
        visitorKind = "claus"
        if (season.isMorozRegion()) {
            visitorKind = "moroz"
            pendingVisitorKind = "claus"
        }
        showVisitor(0)
        // The timer starts only when a second kind is queued and slot 1 is empty.
        if (pendingVisitorKind != null && visitors[1] == null) {
            resetTimer()
        }
    }

    fun showVisitor(index: Int) {
        // Reuses the visitor already in the slot, otherwise creates one and stores it there.
        val visitor = visitors[index] ?: createVisitor(index).also {
            visitors[index] = it
        }
        runVisitorScript(visitor)
    }

    private fun onTimerTick(value: DelayTimer) {
        showVisitor(1)
    }

    private fun resetTimer() {
        timer.cancel()
        // Each cycle draws a fresh delay from delayRange (5000 to 300000), so the wait before the
        // second visitor varies.
        timer.delay = RandomUtils.randomFloatInRange(delayRange).toLong()
        timer.start()
    }

    fun createVisitor(index: Int): Moroz {
        val factory = host.manFactory
        val actor = factory.createMan("moroz") as Moroz
        // Disposal is handled in onVisitorExit instead.
        actor.toDisposeOnExit = false
        // Example: with visitorKind "moroz", index 0 gives true == true, a moroz, and index 1
        // gives true == false, a claus; with visitorKind "claus" both results flip.
        var kind = "moroz"
        // The first visitor is of the primary kind, the second one of the other kind
        if ((visitorKind == "moroz") == (index == 0)) {
            actor.slot = GentlemanCreature.morozSlot
        } else {
            actor.slot = GentlemanCreature.clausSlot
            kind = "claus"
        }
        val slots = ArrayList<String>()
        // Builds three variant ids from kind and the indices 1, 2 and 3.
        for (slotIndex in 0 until 3) {
            slots.add(kind + "-" + NameHashes.formatIndex(slotIndex + 1))
        }
        actor.variantIds = slots.toTypedArray()
        actor.emitter.source = host.welriVex.trafficSignals
        actor.updateLayout()
        actor.onExit.addListenerNow(visitorExitListener)
        return actor
    }

    private fun runVisitorScript(visitor: Moroz) {
        var street = host.pickStreet()
        // With forceVisible set, the visitor always uses the street at the first of
        // manStreetIndices instead of the picked one.
        if (WinterDecorations.forceVisible) {
            street = host.welriVex.streets[host.welriVex.manStreetIndices[0]] as Street
        }
        visitor.target = host.findEdgeLocation(street)
        visitor.runScript(StreetWalkScript(visitor, street))
    }

    private fun onVisitorExit(value: ActorEvent) {
        val visitor = value.actor as Moroz
        val visitorIndex = visitors.indexOf(visitor)
        // An exit from an actor held in neither slot is reported and otherwise ignored.
        if (visitorIndex == -1) {
            severe("moroz not found in array")
            return
        }
        visitor.target = null
        // The first visitor keeps walking while the manager is active
        if (active && visitorIndex == 0) {
            runVisitorScript(visitor)
            return
        }

        visitor.onExit.unsubscribe(visitorExitListener)
        visitor.dispose()
        if (visitors[visitorIndex] == null) {
            severe("moroz man is not found")
        }
        visitors[visitorIndex] = null
        // Restarting the timer here is what brings the second visitor back; an exit from slot 0
        // never starts it.
        if (active && visitorIndex == 1) {
            resetTimer()
        }
    }

    companion object {
        private val delayRange = DelayRange(5000f, 300000f)
    }
}

/** Russia and Belarus, where Ded Moroz rather than Santa Claus brings the gifts. */
private fun LocationInfo?.isMorozRegion(): Boolean = this != null && isKnownCountry
