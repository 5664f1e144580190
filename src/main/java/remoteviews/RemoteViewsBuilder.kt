/*
 * Collects the small clock widget's state through setters and turns it into one RemoteViews in
 * buildRemoteViews. Setters only store values, so nothing reaches the views until a build runs,
 * and a setter called after a build takes effect only at the next one. Each build sets the
 * background, the time and date formats and zone, text sizes, the location and temperature texts,
 * the weather icon, text colors and click intents. layoutId, backgroundRes and deviceTheme come
 * from CellBuilder.
 */
package remoteviews

import android.app.PendingIntent
import android.view.View
import android.widget.RemoteViews
import forecast2.CellBuilder
import pelbevik.IconResources
import widget2.RemoteViewUtils
import yo.app.R

/**
 * The small clock widget's views: a self-updating time and date (TextClock) in the location's
 * time zone, the location name, the temperature with its weather icon, the optional buttons and
 * a background shape tinted with iconColor at iconAlpha; texts take fillColor unless the device
 * theme colors them.
 */
class RemoteViewsBuilder : CellBuilder() {
    /**
     * Colors are taken as RGB: the alpha byte is forced to 0xFF where they are applied, so any
     * alpha bits here are dropped.
     */
    var iconColor = 0
    var iconAlpha = 1f
    var fillColor = 0

    /**
     * Text sizes in px that DateTextMeasurer sets; 0 keeps the layout's size.
     */
    var timeTextSizePx = 0
    var dateTextSizePx = 0

    private var suffixVisible = false
    private var time: String? = null
    private var suffix: String? = null
    private var dayMonthText: String? = null
    private var gmtText: String? = null
    private var dateFormat: String? = null
    private var locationName: String? = null
    private var temperatureText: String? = null
    private var detailVisible = false
    private var iconSet: String? = null
    /**
     * -1 means no icon; buildRemoteViews applies the icon only for an index of 0 or more.
     */
    private var iconIndex = -1
    private var showsAlert = false
    private var backgroundAlpha = 255
    private var refreshButton: PendingIntent? = null
    private var refreshIntent: PendingIntent? = null
    private var calendarIntent: PendingIntent? = null
    private var firstAction: PendingIntent? = null
    private var secondAction: PendingIntent? = null

    fun setSuffixVisible(value: Boolean) {
        suffixVisible = value
    }

    fun setTime(value: String) {
        time = value
    }

    fun setSuffix(value: String?) {
        suffix = value
    }

    fun setDayMonthText(value: String) {
        dayMonthText = value
    }

    /**
     * The time zone the time and date keep, e.g. "GMT+0300".
     */
    fun setGmtText(value: String) {
        gmtText = value
    }

    /**
     * The date pattern of the self-updating date.
     */
    fun setDateText(value: String) {
        dateFormat = value
    }

    fun setLocationName(value: String?) {
        locationName = value
    }

    fun setTemperatureText(value: String?) {
        temperatureText = value
    }

    fun setDetailVisible(value: Boolean) {
        detailVisible = value
    }

    /**
     * The value is stored as iconSet, the set applyIconSet draws the weather icon from.
     */
    fun setTemperatureUnit(value: String?) {
        iconSet = value
    }

    fun setIconName(index: Int) {
        iconIndex = index
    }

    fun setShowsAlert(value: Boolean) {
        showsAlert = value
    }

    /**
     * 0..255, laid over iconAlpha.
     */
    fun setBackgroundAlpha(value: Int) {
        backgroundAlpha = value
    }

    fun setRefreshButton(value: PendingIntent?) {
        refreshButton = value
    }

    fun setRefreshIntent(value: PendingIntent?) {
        refreshIntent = value
    }

    fun setCalendarIntent(value: PendingIntent?) {
        calendarIntent = value
    }

    fun setFirstAction(value: PendingIntent?) {
        firstAction = value
    }

    fun setSecondAction(value: PendingIntent?) {
        secondAction = value
    }

    override fun buildRemoteViews(): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        if (backgroundRes != 0) {
            views.setImageViewResource(R.id.widget_background, backgroundRes)
        }
        if (!deviceTheme) {
            // ORing in 0xFF000000 makes the filter opaque, so iconColor 0x336699 becomes
            // 0xFF336699.
            views.setInt(R.id.widget_background, "setColorFilter", -0x1000000 or iconColor)
        }
        // Combined alpha: iconAlpha 0.5 with backgroundAlpha 255 gives round(127.5) = 128, which
        // stays within 0..255 while both inputs stay in range.
        views.setInt(R.id.widget_background, "setImageAlpha", Math.round(iconAlpha * backgroundAlpha))

        // The local copy lets Kotlin smart-cast the mutable property to non-null.
        val time = time
        if (time != null) {
            // Both the 12- and the 24-hour format get the same pattern, so the text is the same
            // whatever the device's clock setting.
            views.setCharSequence(R.id.time, "setFormat12Hour", time)
            views.setCharSequence(R.id.time, "setFormat24Hour", time)
        }
        val gmt = gmtText
        if (gmt != null) {
            views.setString(R.id.time, "setTimeZone", gmt)
            views.setString(R.id.date, "setTimeZone", gmt)
        }
        // dayMonthText takes precedence; dateFormat is used only when no day-month text was set.
        val format = dayMonthText ?: dateFormat
        if (format != null) {
            views.setCharSequence(R.id.date, "setFormat12Hour", format)
            views.setCharSequence(R.id.date, "setFormat24Hour", format)
        }
        // GONE takes the suffix out of the layout unless the flag is on and a suffix exists.
        views.setViewVisibility(R.id.suffix, if (suffixVisible && suffix != null) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.suffix, suffix)
        if (timeTextSizePx > 0) RemoteViewUtils.setTextSizePx(views, R.id.time, timeTextSizePx)
        if (dateTextSizePx > 0) RemoteViewUtils.setTextSizePx(views, R.id.date, dateTextSizePx)

        views.setTextViewText(R.id.location_name, locationName)
        views.setTextViewText(R.id.temperature, temperatureText)
        // INVISIBLE, not GONE, keeps the icon's space, so the layout does not shift when details
        // toggle.
        views.setViewVisibility(R.id.weather_icon, if (detailVisible) View.VISIBLE else View.INVISIBLE)
        val iconSet = iconSet
        // The icon needs details shown, an icon set and a non-negative index; otherwise the
        // layout's own image stays.
        if (detailVisible && iconSet != null && iconIndex >= 0) {
            IconResources.applyIconSet(views, R.id.weather_icon, iconSet, iconIndex)
        }
        if (!deviceTheme) {
            // Uses the same opaque-alpha step as the background, so fillColor 0xFFFFFF becomes
            // 0xFFFFFFFF for all five texts. It is skipped under the device theme so the theme's
            // colors stay.
            val textColor = -0x1000000 or fillColor
            for (id in intArrayOf(R.id.time, R.id.date, R.id.suffix, R.id.location_name, R.id.temperature)) {
                views.setTextColor(id, textColor)
            }
        }

        // The button row appears only with showsAlert; its two buttons take firstAction and
        // secondAction below.
        views.setViewVisibility(R.id.buttons_container, if (showsAlert) View.VISIBLE else View.GONE)
        views.setOnClickPendingIntent(R.id.location_name, refreshButton)
        views.setOnClickPendingIntent(R.id.time, refreshIntent)
        views.setOnClickPendingIntent(R.id.date, calendarIntent)
        views.setOnClickPendingIntent(R.id.btn_refresh, firstAction)
        views.setOnClickPendingIntent(R.id.btn_configuration, secondAction)
        return views
    }
}
