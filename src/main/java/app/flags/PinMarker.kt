/*
 * Draws a flat colored bar, scaled by the part's view scale, as a landscape part whose width can
 * be set before its display object is created.
 */
package app.flags

import landscape2.LandscapePart

import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObject

internal class PinMarker(path: String) : LandscapePart(path) {
    private var pinWidth = 20f
    private var pinHeight = 8f
    private var pinColor = 0x328FE1
    fun setPinWidth(pinWidth: Float) {
        this.pinWidth = pinWidth
    }

    override fun createDob(): DisplayObject {
        val scale = viewScale
        val colorBox = ColorBox()
        colorBox.name = "pin"
        colorBox.color = pinColor
        colorBox.setSize(pinWidth * scale, pinHeight * scale)
        colorBox.pivotX = 0f
        // The pivot sits at the bottom-left corner, so the part's offset places the bar's lower
        // edge on that point.
        colorBox.pivotY = colorBox.height
        return colorBox
    }

}
