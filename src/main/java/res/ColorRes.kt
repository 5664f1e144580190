package res

import yo.app.R

/**
 * Colour resource ids (R.color) under the names the code reads them by.
 */
object ColorRes {
    @JvmField
    val accent = R.color.accent

    @JvmField
    val b = R.color.b

    @JvmField
    val menu_icon_tint = R.color.menu_icon_tint

    @JvmField
    val progressTint = R.color.progressTint

    @JvmField
    val toolbar_item_background = R.color.toolbar_item_background
}
