package map.core

import geo.GeoPoint

/**
 * What a marker shows and where: an icon given as a drawable resource or as a bitmap, the
 * position and the alpha.
 */
class MarkerIcon private constructor(
    val iconResource: Int,
    val icon: Any?,
    val position: GeoPoint,
    val alpha: Float
) {
    constructor(iconResource: Int, position: GeoPoint, alpha: Float) : this(iconResource, null, position, alpha)

    constructor(icon: Any, position: GeoPoint, alpha: Float) : this(0, icon, position, alpha)

    var title: String? = null
}
