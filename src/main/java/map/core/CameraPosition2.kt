package map.core

import geo.GeoPoint

/**
 * Where the map's camera looks: the point at the centre of the view and the zoom level.
 */
data class CameraPosition2(val point: GeoPoint, val zoom: Float)
