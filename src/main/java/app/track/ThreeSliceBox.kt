/*
 * Draws a three-part strip along one axis, chosen by the texture's direction string: a fixed start
 * piece, a stretched middle and a fixed end piece. On the other axis, the pieces are scaled to the
 * box's full height or width. The field named centerPart shows the end texture and sits at the far
 * end, while endPart shows the centre texture and is stretched between the two. Directions other
 * than horizontal and vertical get no placement.
 */
package app.track

import rs.core.print
import rs.lib.mp.pixi.ScalableBox
import rs.lib.mp.pixi.TextureDisplayObject
import app.texture.ThreePartTexture

class ThreeSliceBox(private val textures: ThreePartTexture, scaleFactor: Float = 1f) : ScalableBox() {
    private var sliceFactor = 1f
    private val startPart: TextureDisplayObject
    private val centerPart: TextureDisplayObject
    private val endPart: TextureDisplayObject
    private var centerSize = 0f

    init {
        sliceFactor = textures.start.texture.scale * scaleFactor
        startPart = TextureDisplayObject(textures.start)
        centerPart = TextureDisplayObject(textures.end)
        endPart = TextureDisplayObject(textures.center)
        addChild(startPart)
        addChild(centerPart)
        addChild(endPart)
        val startSize = textures.startSize
        val endSize = textures.endSize
        val frame = textures.subTexture.frame
        if (textures.direction == "horizontal") {
            print("equation="+(frame.width - startSize - endSize))
            centerSize = (frame.width - startSize - endSize)
            print("centerSize="+centerSize)
            this.centerPart.x = centerSize + startSize
            this.endPart.x = startSize
        } else if (textures.direction == "vertical") {
            centerSize = (frame.height - startSize - endSize)
            this.centerPart.y = centerSize + startSize
            this.endPart.y = startSize
        }
        setSize(frame.width * scaleFactor, frame.height * scaleFactor)
    }

    override fun layoutContent() {
        if (width <= 0 || this.height <= 0) return
        val frame = textures.subTexture.frame
        if (textures.direction == "horizontal") {
            val startSize = textures.startSize * sliceFactor
            val endSize = textures.endSize * sliceFactor
            // This cross-axis scale makes the pieces fill the box height: with frame height 20,
            // sliceFactor 2 and height 60, sliceScale is 1.5 and scaleY is 3, so 20 × 3 = 60.
            val sliceScale = height / (frame.height * sliceFactor)
            startPart.scaleX = 1f * sliceFactor
            startPart.scaleY = sliceScale * sliceFactor
            endPart.x = startSize
            // The middle takes what is left after the scaled start and end sizes; for example,
            // width 200 with start and end sizes of 10 each at sliceFactor 2 leaves 200 - 20 - 20
            // = 160.
            endPart.width = width - startSize - endSize
            endPart.height = height
            centerPart.x = width - endSize
            centerPart.scaleX = 1f * sliceFactor
            centerPart.scaleY = sliceScale * sliceFactor
        } else if (textures.direction == "vertical") {
            val startSize = textures.startSize * sliceFactor
            val endSize = textures.endSize * sliceFactor
            val sliceScale = width / (frame.width * sliceFactor)
            startPart.scaleX = sliceScale * sliceFactor
            startPart.scaleY = 1f * sliceFactor
            endPart.y = startSize
            endPart.width = width
            endPart.height = height - startSize - endSize
            centerPart.y = height - endSize
            centerPart.scaleX = sliceScale * sliceFactor
            centerPart.scaleY = 1f * sliceFactor
        }
    }

}
