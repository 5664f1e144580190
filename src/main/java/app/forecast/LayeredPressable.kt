/*
 * Stacks a front object over a back one inside a box. It passes the pressed state to each layer
 * that is Pressable and sizes both layers to the box on validation.
 */
package app.forecast

import app.button.Pressable

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import app.track.RsBox
class LayeredPressable(
    private val front: DisplayObject,
    private val back: DisplayObject,
) : RsBox(), Pressable {
    /**
     * The back layer is added first, so the front layer draws over it.
     */
    init {
        addChild(back)
        addChild(front)
    }

    override var isPressed: Boolean = false
        set(enabled) {
            field = enabled
            (front as? Pressable)?.isPressed = enabled
            (back as? Pressable)?.isPressed = enabled
        }

    override fun onValidate() {
        DisplayUtil.setSize(back, getWidth(), getHeight())
        DisplayUtil.setSize(front, getWidth(), getHeight())
    }
}
