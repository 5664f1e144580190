package display

import android.content.Context

object ScreenSize {
    /** The display's width and height in pixels, in that order. */
    @JvmStatic
    fun getSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
