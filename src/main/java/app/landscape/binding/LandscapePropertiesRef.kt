/*
 * Callback handing a possibly null LandscapeViewItem to bindSurpriseSwitches on the receiver,
 * which must be a LandscapeCardFragment or the cast throws.
 */
package app.landscape.binding

import app.organizer.LandscapeViewItem

internal class LandscapePropertiesRef(private val receiver: Any?) : (LandscapeViewItem?) -> Unit {
    override fun invoke(value: LandscapeViewItem?) {
        (receiver as LandscapeCardFragment).bindSurpriseSwitches(value)
    }
}
