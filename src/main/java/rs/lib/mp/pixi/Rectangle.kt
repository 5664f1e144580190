/*
 * Draws a rectangle outline as a container of four Segment children, each 2 units thick. Its own
 * fields keep the width, height and color. Setting the width or height writes the value into the
 * segments' endpoint coordinates in place. The segments rebuild their quads from those points on
 * every render.
 */
package rs.lib.mp.pixi

class Rectangle : DisplayObjectContainer() {
    private var rectWidth = 0f
    private var rectHeight = 0f
    private var rectColor = 0
    private val topSegment = Segment()
    private val rightSegment = Segment()
    private val bottomSegment = Segment()
    private val leftSegment = Segment()

    init {
        addChild(topSegment)
        addChild(rightSegment)
        addChild(bottomSegment)
        addChild(leftSegment)
        // The cast is valid because at this point the only children are the four segments just
        // added.
        for (child in children) {
            val segment = child as Segment
            segment.thickness = 2f
        }
    }

    /**
     * The color is stored and pushed to every child, so all four segments share it. getColor
     * returns the stored value.
     */
    override fun setColor(color: Int) {
        this.rectColor = color
        for (child in children) {
            child.setColor(color)
        }
    }

    override fun setHeight(height: Float) {
        this.rectHeight = height
        topSegment.endPoint.values[1] = height
        rightSegment.endPoint.values[1] = height
        leftSegment.startPoint.values[1] = height
        leftSegment.endPoint.values[1] = height
    }

    override fun setWidth(width: Float) {
        this.rectWidth = width
        rightSegment.startPoint.values[0] = width
        rightSegment.endPoint.values[0] = width
        bottomSegment.endPoint.values[0] = width
        leftSegment.endPoint.values[0] = width
    }

    override fun getColor(): Int {
        return rectColor
    }

    override fun getWidth(): Float = rectWidth

    override fun getHeight(): Float = rectHeight
}
