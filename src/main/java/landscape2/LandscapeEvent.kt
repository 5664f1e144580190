package landscape2

/**
 * Sent when a screen's landscape is replaced: the one that left and the one that came.
 */
class LandscapeEvent {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}
