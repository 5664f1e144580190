package landscape4

/**
 * What the landscape context holds for the open landscape beyond its light and air.
 */
class LandscapeState
