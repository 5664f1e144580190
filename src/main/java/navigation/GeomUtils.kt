package navigation

object GeomUtils {

	/**
	 * The existing comment's reading holds: the shared heights x1 and y2 make ua and ub the slopes
	 * of the two lines.
	 */
	fun intersectLines(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Pair<Float, Float> {
		// Both lines run from height x1 to height y2: the first between y1 and x2, the second between x3 and y3
		val ua = (y2 - x1) / (x2 - y1)
		val ub = (y2 - x1) / (y3 - x3)
		val x = (ua * y1 - x3 * ub) / (ua - ub)
		val y = x1 + ua * (x - y1)
		return x to y
	}

	// Even-odd ray casting test; points holds x, y pairs
	fun containsPoint(x: Double, y: Double, points: DoubleArray): Boolean {
		// A trailing unpaired value is dropped, and with no points the loop never runs, so the
		// result is false.
		val npoints = (points.size / 2.0f).toInt()
		var inside = false
		var j = npoints - 1

		for (i in 0 until npoints) {
			val yi = points[2 * i + 1]
			val yj = points[2 * j + 1]

			if (yi < y && yj >= y || yj < y && yi >= y) {
				val xi = points[2 * i]
				val xj = points[2 * j]
				// A crossing can only lie left of x if an endpoint does, so edges wholly to the
				// right are skipped.
				if (xi <= x || xj <= x) {
					if (xi + (y - yi) / (yj - yi) * (xj - xi) < x) {
						inside = !inside
					}
				}
			}

			j = i
		}

		return inside
	}
}
