/*
 * Draws a tooltip body with a pointer texture attached to its top edge or, flipped, to its bottom
 * edge, sized to the skin's own width and height. Changes of align or pointer offset, and calls to
 * invalidate, reposition the pointer and resize the body; nothing happens while width is NaN.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.TextureDisplayObject

class TooltipSkin(
        private val pointer: TextureDisplayObject,
        private val body: DisplayObject       //tooltip body
) : SizedDisplayObject() {

    // 4 - pointer above the body, 3 - pointer flipped below the body
    private var align = 4

    /**
     * Offset in pixels of tooltip's pointer. If NaN - pointer is centered in body.
     */
    private var pointerOffset = Float.NaN

    init {
        addChild(body)
        addChild(pointer)
    }

    override fun getColor(): Int {
        return body.color
    }

    /**
     * The color goes to both parts so the pointer matches the body.
     */
    override fun setColor(color: Int) {
        body.color = color
        pointer.setColorLight(color)
    }

    fun getPointer(): TextureDisplayObject {
        return pointer
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        invalidate()
    }

    override fun invalidate() {
        if (width.isNaN()) return
        when (align) {
            4 -> {
                pointer.scaleY = 1f
                pointer.y = -pointer.height
            }
            3 -> {
                // scaleY -1 flips the pointer vertically, and y is set to the body height plus the
                // pointer height for the flipped drawing.
                pointer.scaleY = -1f
                pointer.y = height + pointer.height
            }
            else -> throw Error("Unexpected align=$align")
        }

        val offX = pointerOffset
        // A NaN offset centers the pointer. Otherwise the offset gives the pointer's center,
        // clamped so the pointer stays within the body: width 100, pointer width 20 and offset 5
        // give center 10 and x 0.
        val pointerX = if (offX.isNaN())
            width / 2f - pointer.width / 2f
        else
            Math.max(Math.min(offX, width - pointer.width / 2f), pointer.width / 2f) - pointer.width / 2f
        pointer.x = pointerX
        DisplayUtil.setSize(body, width, height)
    }

    fun setPointerOffset(value: Float) {
        if (pointerOffset == value) return
        pointerOffset = value
        invalidate()
    }
}
