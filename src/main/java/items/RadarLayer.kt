package items

/**
 * The state of a list card's tip (CreateLandscapeHolder): the tip is shown only while enabled.
 */
data class RadarLayer(val enabled: Boolean)
