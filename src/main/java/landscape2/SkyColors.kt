package landscape2

/**
 * The three main colors of a landscape's sky (ARGB), offered to the system as the wallpaper's
 * colors.
 */
class SkyColors(
    @JvmField val primaryColor: Int,
    @JvmField val secondaryColor: Int,
    @JvmField val tertiaryColor: Int
)
