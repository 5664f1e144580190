/*
 * A function object that forwards each landscape context delta to
 * VillageLifePart.onLandscapeContextChange.
 */
package app.village

import rs.core.event.DeltaEvent

internal class LandscapeContextListenerAlt: (DeltaEvent) -> Unit {
    private val receiver: VillageLifePart

    constructor(receiver: VillageLifePart) {
        this.receiver = receiver
    }

    override fun invoke(delta: DeltaEvent) {
        receiver.onLandscapeContextChange(delta)
    }
}
