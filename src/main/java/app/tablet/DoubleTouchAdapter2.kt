/*
 * A second function object passing each event to the screen's onDoubleTouch.
 */
package app.tablet

import rs.core.event.Event

internal class DoubleTouchAdapter2(private val screen: LandscapeHudScreen) :
    (Event) -> Unit {
    override fun invoke(event: Event) {
        screen.onDoubleTouch(event)
    }
}
