package rs.lib.mp.ui.layout

import rs.lib.mp.pixi.DisplayObject

/**
 * Places the children of a LayoutContainer and measures the space they take.
 *
 * Alignment values: 1 top, 2 middle, 3 bottom (vertical); 4 left, 5 center, 6 right
 * (horizontal, mirrored for right-to-left layout); 7 stretch (VerticalLayout: children as wide as it).
 */
abstract class Layout {
    @JvmField
    var gap = 0f
    @JvmField
    protected var paddingLeft = 0f
    @JvmField
    protected var paddingRight = 0f
    protected var paddingTop = 0f
    protected var paddingBottom = 0f

    /**
     * Alignment across the direction children follow each other.
     */
    @JvmField
    var align = 0

    fun setGap(value: Float) {
        gap = value
    }

    fun setGap(value: Int) = setGap(value.toFloat())

    fun setPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
        paddingTop = value
        paddingBottom = value
    }

    fun setPaddingLeft(value: Float) {
        paddingLeft = value
    }

    fun setPaddingRight(value: Float) {
        paddingRight = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    /**
     * Positions [children] and writes the size they take, paddings included, to [result].
     */
    abstract fun measure(children: List<DisplayObject>, input: LayoutInput, result: LayoutSize)

    protected fun alignOffset(align: Int, space: Float, size: Float): Float {
        return when (align) {
            2, 5 -> (space - size) / 2f
            3, 6 -> space - size
            else -> 0f
        }
    }
}
