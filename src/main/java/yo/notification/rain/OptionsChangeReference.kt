/*
 * Forwards each options-change value, possibly null, to the receiver cast to
 * RainNotificationController.
 */
package yo.notification.rain

internal class OptionsChangeReference(private val receiver: Any) : (Any?) -> Unit {
    override operator fun invoke(e: Any?) {
        (receiver as RainNotificationController).onOptionsChange(e)
    }
}
