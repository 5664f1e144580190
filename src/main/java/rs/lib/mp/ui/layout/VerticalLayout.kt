package rs.lib.mp.ui.layout

import app.locale.LocaleManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Puts children in a column, [gap] apart, aligned horizontally by align (4 left, 5 center,
 * 6 right, mirrored under right-to-left layout; 7 stretches each to the inner width, as the editor's
 * bottom bar has its row as wide as the bar); the column itself is placed by the vertical
 * alignment (1 top, 2 middle, 3 bottom) when the container is taller.
 */
open class VerticalLayout : Layout() {
    private var verticalAlign = 1

    fun setHorizontalAlign(value: Int) = setAlign(value)

    fun setVerticalAlign(value: Int) {
        verticalAlign = value
    }

    override fun measure(children: List<DisplayObject>, input: LayoutInput, result: LayoutSize) {
        var contentWidth = 0f
        var contentHeight = 0f
        for (i in children.indices) {
            if (i > 0) contentHeight += gap
            contentHeight += DisplayUtil.getHeightOf(children[i])
            contentWidth = maxOf(contentWidth, DisplayUtil.getWidthOf(children[i]))
        }
        val width = if (input.width.isNaN()) paddingLeft + contentWidth + paddingRight else input.width
        val height = if (input.height.isNaN()) paddingTop + contentHeight + paddingBottom else input.height
        val innerWidth = width - paddingLeft - paddingRight
        var y = paddingTop + alignOffset(verticalAlign, height - paddingTop - paddingBottom, contentHeight)
        for (c in children) {
            if (align == 7) c.width = innerWidth
            val w = DisplayUtil.getWidthOf(c)
            val x = paddingLeft + alignOffset(align, innerWidth, w)
            c.x = if (LocaleManager.rtlLayout) width - x - w else x
            c.y = y
            y += DisplayUtil.getHeightOf(c) + gap
        }
        result.width = width
        result.height = height
    }
}
