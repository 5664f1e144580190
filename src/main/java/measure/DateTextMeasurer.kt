package measure

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.format.DateFormat
import app.util.DimenUtils2
import remoteviews.RemoteViewsBuilder
import java.text.DateFormatSymbols

/**
 * Sizes the small clock's time and date texts to the widget: the time takes 0.4 of the height
 * (0.42 in the large layout, leaving room for the date and the place), shrunk until its widest
 * text ("00:00", in 12-hour time with the wider of AM and PM) fits the time's column beside the
 * icon, the temperature and the buttons; the date is a third of the time, but no less than 8 sp.
 */
class DateTextMeasurer(private val context: Context) {
    var heightPx = 0
    var widthPx = 0
    var isLargeLayout = false
    var showsAlert = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }

    fun measure(views: RemoteViewsBuilder) {
        if (heightPx <= 0 || widthPx <= 0) return
        // the row less its 8 dp pads and the 32 dp icon, less the temperature at its 20 or 29 sp
        paint.textSize = context.resources.displayMetrics.scaledDensity * if (isLargeLayout) 29 else 20
        var width = widthPx - DimenUtils2.dpToPx(context, 48) - Math.round(paint.measureText("-00°"))
        if (showsAlert) {
            width -= DimenUtils2.dpToPx(context, 48)
        }
        val time = if (DateFormat.is24HourFormat(context)) "00:00" else "00:00 " + DateFormatSymbols.getInstance().amPmStrings.maxByOrNull { paint.measureText(it) }
        var size = Math.round(heightPx * if (isLargeLayout) 0.42f else 0.4f)
        paint.textSize = size.toFloat()
        while (size > 1 && width > 0 && paint.measureText(time) > width) {
            size--
            paint.textSize = size.toFloat()
        }
        views.timeTextSizePx = size
        views.dateTextSizePx = Math.max(Math.round(context.resources.displayMetrics.scaledDensity * 8), size / 3)
    }
}
