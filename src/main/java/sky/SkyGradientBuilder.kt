package sky

import gradient.GradientControlPoint
import interpolation.DataPoint

object SkyGradientBuilder {

    private val gradientSource = SkyGradientSource()

    /**
     * Builds a DataPoint array for the sky gradient, using the color of the last
     * control point of each gradient in the table.
     */
    fun build(): Array<DataPoint> {
        // Each x in the source's x vector pairs with the entry at the same index in its y vector;
        // a y vector shorter than the x vector throws IndexOutOfBoundsException.
        val xVector = gradientSource.xVector
        val yVector = gradientSource.yVector
        val size = xVector.size
        val result = ArrayList<DataPoint>()
        for (i in 0 until size) {
            val x = xVector[i].toFloat()
            val dateList = yVector[i] as ArrayList<GradientControlPoint>
            // An empty control-point list throws here, since index size - 1 is -1.
            val lastControlPoint = dateList[dateList.size - 1]
            val color = lastControlPoint.color
            result.add(DataPoint(x, color))
        }
        return result.toTypedArray()
    }
}
