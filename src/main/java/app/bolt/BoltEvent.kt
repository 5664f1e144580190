/*
 * Pairs a Bolt with a named Event so listeners receive the bolt.
 */
package app.bolt

import rs.core.event.Event

class BoltEvent(name: String, val bolt: Bolt) : Event(name) {
    companion object
}
