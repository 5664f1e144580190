package landscape2

/**
 * Sent when a screen's landscape is replaced: the one that left and the one that came (an Event,
 * as its listeners take it).
 */
class LandscapeEvent : rs.core.event.Event() {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}
