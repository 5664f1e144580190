/*
 * Derives a pixel width from the window size and a minimum column width dimension. columnCount
 * subtracts side padding on both sides and passes the result to computeColumnWidth; cellWidth
 * divides the smaller window side by what columnCount returns.
 */
package app.actions

import android.content.Context
import android.content.res.Configuration
import math.MathUtils
import display.ScreenSize
import util.MathUtil
import device.DeviceInfo
import res.DimenRes
import kotlin.math.floor

object LayoutSizer {
    /**
     * The quarter-column rounding is done by MathUtil.roundToStep. For example, width 1000 and min
     * 260 give a ratio of about 3.846 and a fraction of 0.846, so the branch below computes 1000 /
     * 4.25 ≈ 235.3 before floorFloatToInt.
     */
    private fun computeColumnWidth(width: Int, minColumnWidth: Int): Int {
        val columnRatio = (width / minColumnWidth.toFloat())
        val floor = floor(columnRatio.toDouble()).toFloat()
        val fraction = columnRatio % 1f
        val roundedFraction = MathUtil.roundToStep(fraction, 0.25f)
        var columnWidth = MathUtils.floorFloatToInt(width / (floor + roundedFraction))
        // Past three quarters of a column, size for one more column plus a quarter
        if (fraction > 0.75) {
            columnWidth = MathUtils.floorFloatToInt(width / (floor + 1f + 0.25f))
        }
        return columnWidth
    }

    fun columnCount(context: Context): Int {
        val minColumnWidth = MathUtils.floorFloatToInt(context.resources.getDimension(DimenRes.minColumnWidth))
        val windowSize = ScreenSize.getSize(context)
        // The smaller of the two window sides is used, so portrait and landscape phones get the
        // same result.
        val width = MathUtil.min(windowSize[0], windowSize[1])
        val padding = context.resources.getDimensionPixelSize(DimenRes.sidePadding) * 2

        val configOrientation = context.resources.configuration.orientation
        // Tablets in landscape size against windowSize[0] instead of the smaller side.
        if (DeviceInfo.isTablet() && configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return computeColumnWidth(windowSize[0] - padding, minColumnWidth)
        }
        return computeColumnWidth(width - padding, minColumnWidth)
    }

    fun cellWidth(context: Context): Int {
        val columnCount = columnCount(context)
        val windowSize = ScreenSize.getSize(context)
        val width = MathUtil.min(windowSize[0], windowSize[1])
        // This is integer division, so a zero from columnCount throws ArithmeticException.
        return width / columnCount
    }
}
