/*
 * Wraps a flat array of x, y pairs, passing point tests to GeomUtils and building its bounding
 * rectangle lazily.
 */
package navigation

import rs.lib.mp.pixi.Rect2

class Polygon(private val points: DoubleArray) {

	private var bounds: Rect2? = null

	/**
	 * Grows from the first point: (2,5) then (0,1) gives x 0, width 2, y 1, height 4. No points
	 * gives null, which is not cached.
	 */
	fun getBounds(): Rect2? {
		var ret = this.bounds
		if (ret == null) {
			val n = points.size / 2.0f
			for (i in 0 until n.toInt()) {
				val x = points[2 * i]
				val y = points[2 * i + 1]
				if (ret == null) {
					ret = Rect2(x.toFloat(), y.toFloat(), 0f, 0f)
					this.bounds = ret
				} else {
					if (x < ret.x) {
						ret.width = (ret.width + ret.x - x).toFloat()
						ret.x = x.toFloat()
					}

					if (y < ret.y) {
						ret.height = (ret.height + ret.y - y).toFloat()
						ret.y = y.toFloat()
					}

					if (x > ret.x + ret.width) {
						ret.width = (x - ret.x).toFloat()
					}

					if (y > ret.y + ret.height) {
						ret.height = (y - ret.y).toFloat()
					}
				}
			}
		}
		return ret
	}

	fun contains(x: Double, y: Double): Boolean {
		return GeomUtils.containsPoint(x, y, points)
	}
}
