/*
 * Carries the badge whose ready state changed to the listening container.
 */
package app.badges

import rs.core.event.Event

class BadgeEvent(val badge: EventfulScene): Event("badge")
