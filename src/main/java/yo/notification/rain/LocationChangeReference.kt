/*
 * Casts the receiver to RainNotificationController and forwards each DeltaEvent to its
 * onLocationManagerChange.
 */
package yo.notification.rain

import rs.core.event.DeltaEvent

internal class LocationChangeReference(private val receiver: Any) : (DeltaEvent) -> Unit {
    override fun invoke(e: DeltaEvent) {
        (receiver as RainNotificationController).onLocationManagerChange(e)
    }
}
