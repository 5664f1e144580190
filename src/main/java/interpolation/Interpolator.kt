/*
 * Turns a fraction into a value from x breakpoints, assumed ascending, and their paired y values,
 * leaving the blend between neighbours to subclasses. The constructor fills both vectors through
 * initialize, and valueAt searches from the remembered cursor so nearby successive calls take few
 * steps.
 */
package interpolation

abstract class Interpolator(input: Array<DataPoint>) {

    lateinit var xVector: ArrayList<Float>
        protected set
    lateinit var yVector: ArrayList<Any>
        protected set

    private var cursor: Int = 0

    init {
        initialize(input)
    }

    // Walks the cached cursor to the segment that contains fraction, clamping to the first and last y values.
    fun valueAt(fraction: Float): Any {
		var xx: Float
		var y1: Any
		var y2: Any
        var n = this.cursor
        var x1 = xVector[n]
        while (fraction < x1) {
            if (n == 0) {
                return (yVector[n])
            }
            --n
            this.cursor = n
            x1 = xVector[n]
        }
        var size = xVector.size
        var z = false
        while (true) {
            z = fraction >= x1
            if ((!z)) {
                break
            }
            n = (n + 1)
            if ((n == size)) {
                return (yVector[(size - 1)])
            }
            x1 = xVector[n]
            // Cursor keeps the segment's lower index, reused as the next search start.
            this.cursor = (n - 1)
        }
        xx = xVector[(n - 1)]
        y1 = yVector[(n - 1)]
        y2 = yVector[n]
        // Rescales to the segment: x 1 and 3 with fraction 2 passes 0.5 to interpolate.
        return (interpolate((fraction - xx) / (x1 - xx), y1, y2))
    }

    fun initialize(input: Array<DataPoint>) {
        xVector = ArrayList()
        yVector = ArrayList()
        for (dataPoint in input) {
            xVector.add(dataPoint.xValue)
            yVector.add(dataPoint.yValue)
        }
        cursor = (xVector.size / 2)
    }

    protected abstract fun interpolate(fraction: Float, x1: Any, y1: Any): Any
}
