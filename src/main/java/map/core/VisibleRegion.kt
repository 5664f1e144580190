package map.core

import geo.GeoPoint
import geo.GeoRegion

/**
 * The part of the map the view shows: its bounding rectangle and the view's four corners.
 */
class VisibleRegion(
    val bounds: GeoRegion,
    val farRight: GeoPoint,
    val nearRight: GeoPoint,
    val nearLeft: GeoPoint,
    val farLeft: GeoPoint
)
