package backgrounds

import app.button.RsControl
import rs.lib.mp.pixi.ColorBox

/**
 * The strip under an inspector's pages: one dot per page, centred across the strip's width
 * (placeholder look: plain white dots, the current style's colour is applied by the container).
 */
class Background : RsControl() {
    private var pageCount = 0
    private var selectedPage = 0
    private val dots = ArrayList<ColorBox>()

    /** Marks the page shown now: its dot is drawn opaque, the others faded. */
    fun selectPage(index: Int) {
        if (selectedPage == index) return
        selectedPage = index
        invalidate()
    }

    fun setPageCount(count: Int) {
        if (pageCount == count) return
        pageCount = count
        invalidate()
    }

    override fun onUpdate() {
        val scale = stage?.getUiManager()?.getDpiScale() ?: 1f
        val dotSize = 6 * scale
        val gap = 6 * scale
        while (dots.size < pageCount) {
            val dot = ColorBox()
            dot.setColor(0xffffff)
            dot.setAlpha(0.6f)
            dots.add(dot)
            addChild(dot)
        }
        while (dots.size > pageCount) {
            removeChild(dots.removeAt(dots.size - 1))
        }
        val width = if (explicitWidth.isNaN()) pageCount * (dotSize + gap) else explicitWidth
        val height = dotSize * 3
        val rowWidth = pageCount * dotSize + (pageCount - 1).coerceAtLeast(0) * gap
        var x = (width - rowWidth) / 2
        for ((i, dot) in dots.withIndex()) {
            dot.setAlpha(if (i == selectedPage) 1f else 0.6f)
            dot.setSize(dotSize, dotSize)
            dot.x = x
            dot.y = dotSize
            x += dotSize + gap
        }
        applySize(width, height, false)
    }
}
