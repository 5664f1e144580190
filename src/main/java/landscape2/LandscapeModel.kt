package landscape2

/**
 * A landscape's main content part (see [Landscape.model]).
 */
typealias LandscapeModel = LandscapePart
