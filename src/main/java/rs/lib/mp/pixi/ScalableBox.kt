package rs.lib.mp.pixi

/**
 * A container with a size of its own: each change of width or height lays the content out again.
 */
abstract class ScalableBox : DisplayObjectContainer() {
    private var boxWidth = 0f
    private var boxHeight = 0f

    override fun getWidth(): Float = boxWidth

    override fun getHeight(): Float = boxHeight

    override fun setWidth(value: Float) {
        if (boxWidth == value) return
        boxWidth = value
        layoutContent()
    }

    override fun setHeight(value: Float) {
        if (boxHeight == value) return
        boxHeight = value
        layoutContent()
    }

    override fun setSize(width: Float, height: Float) {
        if (boxWidth == width && boxHeight == height) return
        boxWidth = width
        boxHeight = height
        layoutContent()
    }

    protected abstract fun layoutContent()
}
