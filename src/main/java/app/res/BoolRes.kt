/*
 * Exposes boolean resource ids as plain static fields through @JvmField so Java can read them
 * directly. Each value is an R.bool id, not the boolean, and still has to be resolved through
 * Resources.
 */
package app.res

import yo.app.R

/**
 * Boolean resource ids (R.bool) under the names the code reads them by.
 */
object BoolRes {
    @JvmField
    val large_screen = R.bool.large_screen

    @JvmField
    val largeScreen = R.bool.largeScreen

    @JvmField
    val dark_navigation_bar = R.bool.dark_navigation_bar

    @JvmField
    val use_themed_popup = R.bool.use_themed_popup

    @JvmField
    val useRadarStyle = R.bool.useRadarStyle

    @JvmField
    val useCustomMapStyle = R.bool.useCustomMapStyle

    @JvmField
    val reverseForRtl = R.bool.reverseForRtl

    @JvmField
    val isRtl = R.bool.isRtl

    @JvmField
    val darkTheme = R.bool.darkTheme
}
