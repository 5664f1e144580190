package res

import yo.app.R

/**
 * Map style resources (raw JSON in the map service's style format).
 */
object MapStyles {
    val radar: Int get() = R.raw.radar_map_style
}
