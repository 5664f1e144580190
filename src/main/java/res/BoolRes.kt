package res

import yo.app.R

/** Boolean resources that change with the configuration (night mode, screen size, layout direction). */
object BoolRes {
    /** The navigation bar is dark (no light-navigation-bar flag) in night mode. */
    @JvmField
    val dark_navigation_bar = R.bool.dark_navigation_bar

    /** The dark theme applies (night mode). */
    @JvmField
    val darkTheme = R.bool.darkTheme

    /** Maps take the custom (night) style in night mode. */
    @JvmField
    val useCustomMapStyle = R.bool.useCustomMapStyle

    /** The radar map takes its (night) style in night mode. */
    @JvmField
    val useRadarStyle = R.bool.useRadarStyle

    /** Popups take the app theme in night mode. */
    @JvmField
    val use_themed_popup = R.bool.use_themed_popup

    /** The screen is large (600 dp and wider). */
    @JvmField
    val large_screen = R.bool.large_screen

    @JvmField
    val largeScreen = R.bool.large_screen

    /** The layout runs right to left. */
    @JvmField
    val isRtl = R.bool.isRtl

    /** Horizontal order is reversed for right-to-left layouts. */
    @JvmField
    val reverseForRtl = R.bool.isRtl
}
