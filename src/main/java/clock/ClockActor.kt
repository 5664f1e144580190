package clock

import app.landscape.items.SeasonalGroundPart
import app.time2.NameHashes
import landscape4.UpdateDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI

/**
 * A building's clock face (town hall, station, street facade): tinted like the ground around it,
 * with its hands turned to the landscape's local time. The art is not in the tree; the hands are
 * looked up as the children "hour_hand" and "minute_hand" of the part's display object.
 */
class ClockActor(path: String, z: Float = Float.NaN) : SeasonalGroundPart(path, z) {
    private var hourHand: DisplayObject? = null
    private var minuteHand: DisplayObject? = null

    override fun onAttach() {
        super.onAttach()
        val children = (dob as? DisplayObjectContainer)?.children ?: return
        hourHand = children.firstOrNull { it.nameHash == NameHashes.hash("hour_hand") }
        minuteHand = children.firstOrNull { it.nameHash == NameHashes.hash("minute_hand") }
        updateHands()
    }

    override fun onUpdate(d: UpdateDelta) {
        super.onUpdate(d)
        if (d.all || d.momentDelta != null) updateHands()
    }

    private fun updateHands() {
        val hours = context.moment.hourOfDay
        hourHand?.rotation = handAngle(hours % 12f / 12f)
        minuteHand?.rotation = handAngle(hours % 1f)
    }

    companion object {
        /** The angle in radians, clockwise from twelve, of a hand that has gone [turn] of its round. */
        fun handAngle(turn: Float): Float = (turn * 2 * PI).toFloat()
    }
}
