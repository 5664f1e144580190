package horizon

import landscape2.LandscapePart

/**
 * The view's horizon layer: the display object named "horizon" in the view's container, or an
 * empty container in its place.
 */
class HorizonPart : LandscapePart("horizon")
