/*
 * Lays children out left to right in one row. It sums their widths with a gap between each pair
 * and takes the tallest height, then places each child at a running x and aligns it within the
 * inner height. An explicit width or height in the input replaces the measured one.
 */
package rs.lib.mp.ui.layout

import app.locale.LocaleManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Puts children in a row, [gap] apart, aligned vertically by align (1 top, 2 middle, 3 bottom).
 * The row runs from the right under right-to-left layout.
 */
open class HorizontalLayout : Layout() {

    fun setVerticalAlign(value: Int) = setAlign(value)

    fun setAlignment(value: Int) = setAlign(value)

    override fun measure(children: List<DisplayObject>, input: LayoutInput, result: LayoutSize) {
        var contentWidth = 0f
        var contentHeight = 0f
        for (i in children.indices) {
            if (i > 0) contentWidth += gap
            contentWidth += DisplayUtil.getWidthOf(children[i])
            contentHeight = maxOf(contentHeight, DisplayUtil.getHeightOf(children[i]))
        }
        val width = if (input.width.isNaN()) paddingLeft + contentWidth + paddingRight else input.width
        val height = if (input.height.isNaN()) paddingTop + contentHeight + paddingBottom else input.height
        val innerHeight = height - paddingTop - paddingBottom
        var x = paddingLeft
        for (c in children) {
            val w = DisplayUtil.getWidthOf(c)
            // Under right-to-left layout the x is mirrored within the full width; e.g. width 100,
            // x 10 and w 20 give 70.
            c.x = if (LocaleManager.rtlLayout) width - x - w else x
            c.y = paddingTop + alignOffset(align, innerHeight, DisplayUtil.getHeightOf(c))
            x += w + gap
        }
        result.width = width
        result.height = height
    }
}
