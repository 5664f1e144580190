/*
 * Drives the pine groups of the pine_mc landscape part from one shared timer. Attaching rebuilds a
 * PineGroup for each child clip, landscape updates are passed down to the groups, and each timer
 * tick advances every group's sway. The timer runs only while the landscape plays and the wind is
 * nonzero, re-checked on attach, on weather or full updates and on visibility changes.
 */
package app.landscape.pine

import landscape4.UpdateDelta
import app.landscape.items.SeasonalGroundPart
import app.time.DelayTimer
import debug.DebugFlags
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Controls animation for all pines in the landscape.
 */
class PineLandscape : LandscapePart("pine_mc") {

    /**
     * One group per child clip of the container, except the trunk.
     */
    private var groups: ArrayList<PineGroup> = ArrayList()

    /**
     * The period scales with TICK_DELAY, the same value PineGroup.advanceSway divides the wind by.
     */
    private val ticker : DelayTimer = DelayTimer((DebugFlags.TICK_DELAY * 33.333332f).toLong())

    private val tickListener : ObjectEventListener<DelayTimer> = object: ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            val n: Int = groups.size
            for (i in 0 until n) {
                groups[i].advanceSway()
            }
        }
    }

   init {
       ticker.tickEvent.add(tickListener)
       addChild2(SeasonalGroundPart("trunk_mc", 400f))
   }

    override fun onDetach() {
        // Stopping the timer keeps ticks from reaching groups while detached.
        ticker.stop()
        val n: Int = groups.size
        for (i in 0 until n) {
            groups[i].onTick()
        }
    }

    override fun onDispose() {
        ticker.tickEvent.remove(tickListener)
        ticker.stop()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Updates while detached are ignored; the next attach rebuilds the groups and re-checks
        // the timer.
        if (!attached) {
            return
        }

        val n: Int = groups.size
        for (i in 0 until n) {
            groups[i].onUpdate(delta)
        }

        if (delta.all || delta.weather) {
            refreshTickerState()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        updateTickerEnabled()
    }

    override fun onAttachShallow() {
        // Without a display object, groups is not rebuilt and no group is created.
        if (dob == null) return
        groups = ArrayList()
        val gm = ArrayList<DisplayObject>()
        var n: Int = container.children.size
        for (i in 0 until n) {
            // Each child must be a display container; a child of any other type makes this cast
            // throw.
            val mc = container.getChildAt(i) as DisplayObjectContainer?
            if (mc == null || mc.name == "trunk_mc") {
                continue
            }
            gm.add(mc)
        }
        var group: PineGroup
        n = gm.size
        for (i in 0 until n) {
            val mc: DisplayObjectContainer = gm[i] as DisplayObjectContainer
            // Every group gets the part's view scale, which sets its sway amplitudes and phase
            // steps.
            group = PineGroup(context2, mc, getViewScale())
            groups.add(group)
        }
        refreshTickerState()
    }

    private fun refreshTickerState() {
        updateTickerEnabled()
    }

    private fun updateTickerEnabled() {
        val wind = context2.getWindSpeed()
        val playing = isLandscapePlaying()
        // Zero wind stops the timer, since advanceSway would then move no phase.
        val active = playing && wind != 0f
        ticker.setRunning(active)
    }

}
