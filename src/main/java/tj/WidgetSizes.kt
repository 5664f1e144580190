package tj

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.util.SizeF

/**
 * Size options of an app widget: minimum and maximum width and height and, on API 31+,
 * the list of sizes reported in the options bundle.
 */
class WidgetSizes(var minWidth: Int, var minHeight: Int, var maxWidth: Int, var maxHeight: Int) {

    var sizes: List<SizeF>? = null
        private set

    /**
     * Bounds missing from the bundle stay 0, so hasMinWidth is false when no minimum width was
     * reported.
     */
    constructor(options: Bundle) : this(0, 0, 0, 0) {
        maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)

        // Below API 31 sizes stays null, and toString then reports hasSizes=false, the same as for
        // an empty list.
        if (Build.VERSION.SDK_INT >= 31) {
            // only available for Android 12+:
            sizes = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }
    }

    fun copy(): WidgetSizes {
        val result = WidgetSizes(minWidth, minHeight, maxWidth, maxHeight)
        // The copy shares this instance's sizes list object instead of building a new list.
        result.sizes = sizes
        return result
    }

    // In portrait a widget is as narrow and as tall as it gets, in landscape as wide and as low.
    val portraitWidth: Int
        get() = minWidth
    val portraitHeight: Int
        get() = maxHeight
    val landscapeWidth: Int
        get() = maxWidth
    val landscapeHeight: Int
        get() = minHeight

    // True when a minimum width was reported.
    val hasMinWidth: Boolean
        get() = minWidth != 0

    override fun toString(): String = String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b",
            maxWidth, maxHeight, minWidth, minHeight, sizes?.isNotEmpty() == true)
}
