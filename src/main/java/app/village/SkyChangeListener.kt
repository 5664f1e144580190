package app.village

import rs.core.event.DeltaEvent

/**
 * Adapter so a sky change delta reaches the village life part's updateStormAnimation.
 */
internal class SkyChangeListener internal constructor(private val receiver: VillageLifePart) :
    (DeltaEvent) -> Unit {
    override fun invoke(delta: DeltaEvent) {
        receiver.updateStormAnimation(delta)
    }
}
