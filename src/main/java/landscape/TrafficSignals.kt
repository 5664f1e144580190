package landscape

import landscape2.GiftListener
import landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject

/**
 * The gifts the holiday visitors throw on a street scene (GiftEmitter hands each one here as it
 * lands in the scene). While started, the scene keeps the last MAX_GIFTS of them, the oldest taken
 * away first; disposing takes them all away.
 */
class TrafficSignals(val view: LandscapeView) : GiftListener {
    private val gifts = ArrayList<DisplayObject>()
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    override fun onParticleAdded(view: DisplayObject) {
        if (!isStarted) return
        gifts.add(view)
        while (gifts.size > MAX_GIFTS) {
            remove(gifts.removeAt(0))
        }
    }

    fun dispose() {
        isStarted = false
        for (gift in gifts) {
            remove(gift)
        }
        gifts.clear()
    }

    private fun remove(gift: DisplayObject) {
        gift.parent?.removeChild(gift)
    }

    companion object {
        private const val MAX_GIFTS = 60
    }
}
