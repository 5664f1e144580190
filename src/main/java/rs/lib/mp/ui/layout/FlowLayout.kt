package rs.lib.mp.ui.layout

import app.locale.LocaleManager
import rs.lib.mp.pixi.DisplayObject

/**
 * Puts children in rows, hGap apart, starting a new row (vGap below) where the next child would
 * pass the container's explicit width. Within a row children are aligned vertically by align
 * (1 top, 2 middle, 3 bottom). A child's size is its own width and height (a control's, validated
 * by the container before the layout), so controls stand side by side.
 */
open class FlowLayout : Layout() {
    private var hGap = 0f
    private var vGap = 0f

    fun setHGap(value: Float) {
        hGap = value
    }

    fun setVGap(value: Float) {
        vGap = value
    }

    fun setVerticalAlign(value: Int) = setAlign(value)

    override fun measure(children: List<DisplayObject>, input: LayoutInput, result: LayoutSize) {
        val columnGap = if (hGap == 0f) gap else hGap
        val rowGap = if (vGap == 0f) gap else vGap
        val maxX = if (input.width.isNaN()) Float.MAX_VALUE else input.width - paddingRight
        val rows = ArrayList<List<DisplayObject>>()
        var row = ArrayList<DisplayObject>()
        var x = paddingLeft
        for (c in children) {
            val w = c.width
            if (row.isNotEmpty() && x + w > maxX) {
                rows.add(row)
                row = ArrayList()
                x = paddingLeft
            }
            row.add(c)
            x += w + columnGap
        }
        if (row.isNotEmpty()) rows.add(row)

        var width = 0f
        var y = paddingTop
        for (r in rows) {
            var rowHeight = 0f
            for (c in r) rowHeight = maxOf(rowHeight, c.height)
            x = paddingLeft
            for (c in r) {
                c.x = x
                c.y = y + alignOffset(align, rowHeight, c.height)
                x += c.width + columnGap
            }
            width = maxOf(width, x - columnGap + paddingRight)
            y += rowHeight + rowGap
        }
        if (rows.isNotEmpty()) y -= rowGap
        if (!input.width.isNaN()) width = input.width
        if (LocaleManager.rtlLayout) {
            for (c in children) c.x = width - c.x - c.width
        }
        result.width = width
        result.height = if (input.height.isNaN()) y + paddingBottom else input.height
    }
}
