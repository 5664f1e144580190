package measure

import android.content.Context
import android.graphics.Paint
import app.util.DimenUtils2
import remoteviews.RemoteViewsBuilder

/**
 * Sizes the small clock's time and date texts to the widget: the time takes about half the
 * height (less in the small layout), shrunk until "00:00" fits the width left beside the buttons;
 * the date is a third of the time.
 */
class DateTextMeasurer(private val context: Context) {
    var heightPx = 0
    var widthPx = 0
    var isLargeLayout = false
    var showsAlert = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun measure(views: RemoteViewsBuilder) {
        if (heightPx <= 0 || widthPx <= 0) return
        var width = widthPx / 2
        if (showsAlert) {
            width -= DimenUtils2.dpToPx(context, 48)
        }
        var size = Math.round(heightPx * if (isLargeLayout) 0.5f else 0.4f)
        paint.textSize = size.toFloat()
        while (size > 1 && width > 0 && paint.measureText("00:00") > width) {
            size--
            paint.textSize = size.toFloat()
        }
        views.timeTextSizePx = size
        views.dateTextSizePx = Math.max(1, size / 3)
    }
}
