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

    /** The notification time bar's "Buy now!" link, day and night themes. */
    @JvmField
    val purchaseText = R.color.purchase_text

    @JvmField
    val purchaseTextNight = R.color.purchase_text_night

    /** A TransientNotification's background tint (a plain hint; warnings are dark red). */
    @JvmField
    val primaryTint = R.color.transient_notification_tint

    @JvmField
    val toolbar_item_background = R.color.toolbar_item_background
}
