/*
 * Collects Android drawable and mipmap ids for the app's icons and applies icon sets to
 * RemoteViews image views. Most members are plain id constants, and the @JvmField ones are exposed
 * to Java as static fields instead of getters. applyIconSet picks a color filter and alpha for the
 * named set. It may swap the resource for a set-specific variant from IconIds, then sets the
 * resulting id on the view.
 */
package pelbevik

import android.widget.RemoteViews
import app.weather2.WeatherIconCodes
import drawables.IconIds
import widget2.RemoteViewUtils
import yo.app.R

object IconResources {
    private val defaultTint: Int = IconIds.defaultTint

    /** The app's icon and a weather icon (the Host checks at start that both load). */
    val appIcon: Int = R.mipmap.ic_launcher
    val weatherIcon: Int = R.drawable.ic_cloud_queue_grey_24dp

    /** The storage permission wizard's dialog icon. */
    val storage: Int = R.drawable.ic_storage_grey600_24dp

    /** The help's "Location is wrong" page icon. */
    val locationWrong: Int = R.drawable.ic_map_marker_off_grey600_24dp

    /**
     * These resolve to the same resources as appIcon and weatherIcon, only with Java field access.
     */
    @JvmField val ABOUT_ICON: Int = R.mipmap.ic_launcher
    @JvmField val WEATHER_ICON: Int = R.drawable.ic_cloud_queue_grey_24dp
    @JvmField val errorIcon: Int = R.drawable.mainui_ic_error
    @JvmField val locationIcon: Int = R.drawable.mainui_ic_location
    @JvmField val editIcon: Int = R.drawable.mainui_ic_edit
    @JvmField val tagsIcon: Int = R.drawable.mainui_ic_tags
    @JvmField val notificationIcon: Int = R.drawable.mainui_ic_notification
    val locationMarker: Int = R.drawable.mainui_ic_location_marker
    val stationIcon: Int = R.drawable.mainui_ic_station
    val radarMarker: Int = R.drawable.mainui_ic_radar_marker

    /** A weather station's icon, highlighted (h) or not (d). */
    val h: Int = R.drawable.mainui_ic_station_highlight
    val d: Int = R.drawable.mainui_ic_station

    /** The expanded provider header's link icon. */
    val q: Int = R.drawable.mainui_ic_expand_less
    val secondary_button_icon: Int = R.drawable.mainui_ic_secondary_button
    val unlock_icon: Int = R.drawable.mainui_ic_unlock
    val roundedBackground: Int = R.drawable.mainui_rounded_background
    val overlayIcon: Int = R.drawable.mainui_ic_checker_overlay
    val firstMenuIcon: Int = R.drawable.mainui_ic_menu_first
    val secondMenuIcon: Int = R.drawable.mainui_ic_menu_second
    val placeholder: Int = R.drawable.mainui_ic_placeholder
    val pause: Int = R.drawable.mainui_ic_pause
    val play: Int = R.drawable.mainui_ic_play
    val watchVideoIcon: Int = R.drawable.mainui_ic_watch_video
    val icRandom: Int = R.drawable.mainui_ic_random
    val icAdd: Int = R.drawable.mainui_ic_add
    val ic_delete: Int = R.drawable.mainui_ic_delete
    val restore: Int = R.drawable.mainui_ic_restore
    val colorBrightIcon: Int = R.drawable.mainui_ic_color_bright

    /** The weather cells draw replacedIcon as replacementIcon. */
    val replacedIcon: Int = R.drawable.mainui_ic_replaced
    val replacementIcon: Int = R.drawable.mainui_ic_replacement

    /** The weather icons: the first icon's id plus a WeatherIconCodes code. */
    val resourceBase: Int = IconIds.defaultTint
    /**
     * resourceBase equals IconIds.defaultTint, the same value getTint() returns, so thunderstorm
     * is that value plus the thunderstorm code.
     */
    val thunderstorm: Int = resourceBase + WeatherIconCodes.thunderstorm

    fun getTint(): Int {
        return defaultTint
    }

    /**
     * Each of these getters returns IconIds.defaultTint through getTint(), whatever its name.
     */
    fun getBaseResId(): Int = getTint()

    fun getBaseIconId(): Int = getTint()

    fun baseIcon(): Int = getTint()

    fun getIconOffset(): Int = getTint()

    fun getFirstIconId(): Int = getTint()

    fun getSize(): Int = getTint()

    /**
     * Delegates unchanged to applyIconSet.
     */
    fun setIcon(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconResId: Int) {
        applyIconSet(remoteViews, viewId, iconSetId, iconResId)
    }

    fun applyIconSet(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconResId: Int) {
        var resId = iconResId
        // The "shape" set gets its own filter value and alpha 0xCC (204 of 255), and maps only
        // shapeSourceIcon to shapeIcon.
        if ("shape" == iconSetId) {
            RemoteViewUtils.setViewColorFilter(remoteViews, viewId, -0x1)
            if (resId == IconIds.shapeSourceIcon) {
                resId = IconIds.shapeIcon
            }
            RemoteViewUtils.setViewImageAlpha(remoteViews, viewId, 0xCC)
        } else if (iconSetId == "colorBright") {
            RemoteViewUtils.setViewColorFilter(remoteViews, viewId, 0xffffff)

            // These checks are sequential ifs, not else-ifs. A replaced id is therefore compared
            // again by the later checks and is replaced a second time if it matches one.
            if (resId == IconIds.brightSource1) {
                resId = IconIds.brightIcon1
            }
            if (resId == IconIds.brightSource2) {
                resId = IconIds.brightIcon2
            }
            if (resId == IconIds.brightSource3) {
                resId = IconIds.brightIcon3
            }
            if (resId == IconIds.brightSource4) {
                resId = IconIds.brightIcon4
            }
            if (resId == IconIds.brightSource5) {
                resId = IconIds.brightIcon5
            }
            if (resId == IconIds.brightSource6) {
                resId = IconIds.brightIcon6
            }
            // Any id in the inclusive range brightRangeFirst to brightRangeLast becomes
            // brightRangeIcon. This runs before the brightSource7 and brightSource8 checks, which
            // then see the replaced id.
            if (resId >= IconIds.brightRangeFirst && resId <= IconIds.brightRangeLast) {
                resId = IconIds.brightRangeIcon
            }
            if (resId == IconIds.brightSource7) {
                resId = IconIds.brightIcon7
            }
            if (resId == IconIds.brightSource8) {
                resId = IconIds.brightIcon8
            }
            RemoteViewUtils.setViewImageAlpha(remoteViews, viewId, 255)
        } else {
            // Any other set id keeps the id as given, with the same filter and full alpha as
            // colorBright.
            RemoteViewUtils.setViewColorFilter(remoteViews, viewId, 0xffffff)
            RemoteViewUtils.setViewImageAlpha(remoteViews, viewId, 255)
        }
        // Every branch sets both filter and alpha, so a view reused with a different set has both
        // values replaced before its image is set.
        remoteViews.setImageViewResource(viewId, resId)
    }
}
