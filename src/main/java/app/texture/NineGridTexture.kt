/*
 * Cuts one atlas sub-texture into a 3x3 set of regions for nine-slice drawing, with the given grid
 * marking the stretchable center cell. The first init block converts the grid from pixels into
 * texture units by dividing by the texture scale. The second init block, which Kotlin runs after
 * it, reads that converted grid to build the nine regions, all on the same texture.
 */
package app.texture

import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.Rect2

class NineGridTexture(subTexture: AtlasUvMapper, grid: Rect2) {
    val sourceTexture: AtlasUvMapper = subTexture
    /**
     * A fresh copy, so the division below leaves the caller's grid untouched.
     */
    val scaledGrid = Rect2(grid.x, grid.y, grid.width, grid.height)

    init {
        // Grid is given in pixels; convert it to texture units
        var scale = subTexture.texture.scale
        scaledGrid.x /= scale
        scaledGrid.y /= scale
        scaledGrid.width /= scale
        scaledGrid.height /= scale
    }

    val topLeft: AtlasUvMapper
    val topCenter: AtlasUvMapper
    val topRight: AtlasUvMapper
    val middleLeft: AtlasUvMapper
    val center: AtlasUvMapper
    val middleRight: AtlasUvMapper
    val bottomLeft: AtlasUvMapper
    val bottomCenter: AtlasUvMapper
    val bottomRight: AtlasUvMapper

    init {
        var texture = subTexture.texture
        var frame = subTexture.frame
        val frameX = frame.x
        val frameY = frame.y
        val frameWidth = frame.width
        val frameHeight = frame.height
        val gridX = scaledGrid.x
        val gridY = scaledGrid.y
        val gridWidth = scaledGrid.width
        val gridHeight = scaledGrid.height
        // The right column and bottom row take whatever the frame has left; for a frame 100 wide
        // and a converted grid at x 4 with width 42, rightWidth is 54.
        val bottomHeight = frameHeight - (gridY + gridHeight)
        val rightWidth = frameWidth - (gridX + gridWidth)

        topLeft = AtlasUvMapper(texture, Rect2(frameX, frameY, gridX, gridY))
        var x = frameX + gridX
        var y = frameY
        topCenter = AtlasUvMapper(texture, Rect2(x, y, gridWidth, gridY))
        x += gridWidth
        topRight = AtlasUvMapper(texture, Rect2(x, y, rightWidth, gridY))
        y = frameY + gridY
        middleLeft = AtlasUvMapper(texture, Rect2(frameX, y, gridX, gridHeight))
        center = AtlasUvMapper(texture, Rect2(frameX + gridX, y, gridWidth, gridHeight))
        middleRight = AtlasUvMapper(texture, Rect2(frameX + gridX + gridWidth, y, rightWidth, gridHeight))
        y += gridHeight
        bottomLeft = AtlasUvMapper(texture, Rect2(frameX, y, gridX, bottomHeight))
        bottomCenter = AtlasUvMapper(texture, Rect2(frameX + gridX, y, gridWidth, bottomHeight))
        bottomRight = AtlasUvMapper(texture, Rect2(frameX + gridX + gridWidth, y, rightWidth, bottomHeight))
    }
}
