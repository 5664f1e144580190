/*
 * Event of type "rsControl" that carries the RsControl it is built for.
 */
package app.button

import rs.core.event.Event

class ControlEvent(
    private val control: RsControl
) : Event("rsControl")
