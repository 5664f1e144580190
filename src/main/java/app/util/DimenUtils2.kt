/*
 * Converts dp to screen pixels and back by the display density of the context's resources; each
 * Int dp-to-px overload ends in util.dpToPx.
 */
package app.util

import android.content.Context
import kotlin.math.roundToInt

/** Conversions between density-independent pixels (dp) and screen pixels (px). */
object DimenUtils2 {
    private fun density(context: Context): Float = context.resources.displayMetrics.density

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = util.dpToPx(context, dp)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * density(context)

    /**
     * These alias names only pick an overload by argument type, so Int and Float results take
     * different paths.
     */
    @JvmStatic
    fun dpToPxInt(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float = dpToPx(context, dp)

    @JvmStatic
    fun toPixels(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun toPx(context: Context, dp: Int): Int = dpToPx(context, dp)

    @JvmStatic
    fun convert(context: Context, dp: Float): Float = dpToPx(context, dp)

    @JvmStatic
    fun convertInt(context: Context, dp: Int): Int = dpToPx(context, dp)

    /**
     * Rounds to the nearest whole dp: 5 px at density 2 is 2.5, giving 3.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / density(context)).roundToInt()

    /** A dimension resource as a count of dp (WidgetHost.getWidgetSize gives widget sizes in dp). */
    @JvmStatic
    fun dimenPixels(context: Context, id: Int): Int = pxToDp(context, context.resources.getDimensionPixelSize(id))
}
