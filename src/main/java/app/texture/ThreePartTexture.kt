/*
 * Splits one atlas sub-texture into start, center and end regions along one axis, with the start
 * and center sizes given in pixels and the end taking the remainder of the frame.
 */
package app.texture

import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.Rect2

class ThreePartTexture(val subTexture: AtlasUvMapper, startSizeValue: Float, centerSizeValue: Float, val direction: String = "horizontal") {
    lateinit var start: AtlasUvMapper
    lateinit var center: AtlasUvMapper
    lateinit var end: AtlasUvMapper

    // Sizes are given in pixels and converted to texture units
    val startSize = startSizeValue / subTexture.texture.scale
    private var centerSize = centerSizeValue / subTexture.texture.scale
    var endSize: Float = 0f
        private set

    init {
        val x = subTexture.frame.x
        val y = subTexture.frame.y
        val width = subTexture.frame.width
        val height = subTexture.frame.height
        val texture = subTexture.texture
        // Only "horizontal" and "vertical" assign the parts; any other direction leaves the
        // lateinit regions unassigned and endSize at 0. With width 100, scale 2, start 20 px and
        // center 60 px, endSize is 100 - (10 + 30) = 60.
        if (direction == "horizontal") {
            start = AtlasUvMapper(texture, Rect2(x, y, startSize, height))
            center = AtlasUvMapper(texture, Rect2(x + startSize, y, centerSize, height))
            endSize = width - (startSize + centerSize)
            end = AtlasUvMapper(texture, Rect2(x + startSize + centerSize, y, endSize, height))
        } else if (direction == "vertical") {
            start = AtlasUvMapper(texture, Rect2(x, y, width, startSize))
            center = AtlasUvMapper(texture, Rect2(x, y + startSize, width, centerSize))
            endSize = height - (startSize + centerSize)
            end = AtlasUvMapper(texture, Rect2(x, y + startSize + centerSize, width, endSize))
        }
    }

    companion object {
    }
}
