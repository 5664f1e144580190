package res

import yo.app.R

/** Boolean resources that change with the configuration (night mode). */
object BoolRes {
    /** The navigation bar is dark (no light-navigation-bar flag) in night mode. */
    @JvmField
    val dark_navigation_bar = R.bool.dark_navigation_bar
}
