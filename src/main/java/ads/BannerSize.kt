package ads

/**
 * Size of a banner in dp.
 */
data class BannerSize(val width: Int, val height: Int)
