package display

import android.content.Context

/**
 * The screen's size in pixels, as the current configuration reports it.
 */
object ScreenSize {
    /**
     * Width and height, in that order.
     */
    @JvmStatic
    fun getSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun getWidth(context: Context): Int = getSize(context)[0]
}
