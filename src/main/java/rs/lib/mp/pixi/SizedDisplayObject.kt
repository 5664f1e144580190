/*
 * Keeps an explicit width and height for a display container and calls the subclass's invalidate
 * when either one changes; setting an equal value does nothing.
 */
package rs.lib.mp.pixi

abstract class SizedDisplayObject : DisplayObjectContainer(), Sized {
    private var sizedWidth = 0f
    private var sizedHeight = 0f

    override fun getHeight(): Float {
        return this.sizedHeight
    }

    override fun getWidth(): Float {
        return this.sizedWidth
    }

    override fun setHeight(value: Float) {
        if (this.sizedHeight == value) {
            return
        }
        this.sizedHeight = value
        this.invalidate()
    }

    protected abstract fun invalidate()

    override fun setSize(width: Float, height: Float) {
        setWidth(width)
        setHeight(height)
        // Runs even if neither value changed, so setSize always invalidates at least once, and up
        // to three times when both values differ.
        this.invalidate()
    }

    override fun setWidth(value: Float) {
        if (this.sizedWidth == value) {
            return
        }
        this.sizedWidth = value
        this.invalidate()
    }
}
