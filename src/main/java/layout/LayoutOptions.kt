package layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.LayoutInput
import rs.lib.mp.ui.layout.LayoutSize
import rs.lib.mp.ui.layout.VerticalLayout

/**
 * A LayoutContainer's layout given as options: children in a row (direction 1) or a column
 * (direction 2), [spacing] apart, aligned across that direction by align.
 */
class LayoutOptions : Layout() {
    var direction = 1

    var spacing: Float
        get() = gap
        set(value) {
            gap = value
        }

    private val row = HorizontalLayout()
    private val column = VerticalLayout()

    fun setAlignment(value: Int) = setAlign(value)

    override fun measure(children: List<DisplayObject>, input: LayoutInput, result: LayoutSize) {
        val layout = if (direction == 2) column else row
        layout.gap = gap
        layout.align = align
        layout.measure(children, input, result)
    }
}
