package app.forecast

import gl.IPressable

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtil

import widget.SizedContainer

/**
 * Stacks back below front, sizes both to this container and forwards pressed state to each.
 */
class LayeredPressable(
    private val front: DisplayObject,
    private val back: DisplayObject,
) : SizedContainer(), IPressable {
    init {
        addChild(back)
        addChild(front)
    }

    /**
     * Children that are not pressable are skipped.
     */
    override fun setPressed(enabled: Boolean) {
        (front as? IPressable)?.setPressed(enabled)
        (back as? IPressable)?.setPressed(enabled)
    }

    override fun onLayout() {
        DisplayObjectUtil.setSize(back, getWidth(), getHeight())
        DisplayObjectUtil.setSize(front, getWidth(), getHeight())
    }
}
