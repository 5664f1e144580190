/*
 * Draws another display object, flipped vertically and halved in height, inside a clipped box with
 * a dark gradient. An inner render node, added as the first child, sets the Android renderer's
 * transform and clip to its own world values, renders the target, then clears both. The gradient
 * is added after it and resized to the box in onValidate. setOffset moves the render node
 * vertically.
 */
package app.scene2

import app.android.AndroidPixiRenderer
import app.track.RsBox
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlRenderable

class TargetView : RsBox() {
    private inner class TargetRenderNode : GlRenderable() {
        override fun doInit() {}
        override fun doRender(projectionMatrix: FloatArray) {
            val stage = stage
            // Assumes the node is on a stage whose renderer is an AndroidPixiRenderer; otherwise
            // this fails.
            val rend = stage!!.renderer
            val androidRend = rend as AndroidPixiRenderer
            androidRend.transformMatrix = worldTransform
            androidRend.drawBuffer = worldClipRect
            val target = this@TargetView.target
            if (target != null) androidRend.renderObject(target)
            // Both are reset so later draws are not affected by this node's transform and clip.
            androidRend.transformMatrix = null
            androidRend.drawBuffer = null
        }
    }

    var target: DisplayObject? = null
    private var offset = 0f
    private val trackNode: TargetRenderNode
    private val gradient: ColorBox

    init {
        isClipEnabled = true
        trackNode = TargetRenderNode()
        trackNode.scaleY = -.5f
        addChild(trackNode)
        gradient = ColorBox()
        addChild(gradient)
        gradient.colorTransform = null
        // Black at alpha 0.4 on vertices 0 and 1 and fully opaque on 2 and 3 gives a gradient
        // between those pairs of corners.
        gradient.setVertexColorWithAlpha(0, 0x00000000, 0.4f)
        gradient.setVertexColorWithAlpha(1, 0x00000000, 0.4f)
        gradient.setVertexColorWithAlpha(2, 0x00000000, 1f)
        gradient.setVertexColorWithAlpha(3, 0x00000000, 1f)
    }

    fun setOffset(value: Float) {
        if (offset == value) return
        offset = value
        // Multiplying by scaleY (-0.5) gives y = 0.5 * value, e.g. an offset of 100 moves the node
        // by 50 units.
        trackNode.y = -value * trackNode.scaleY
    }

    override fun onValidate() {
        gradient.width = width
        gradient.height = height
    }

    companion object
}
