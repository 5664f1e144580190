/*
 * Touch position sampled at a clock time, with deltas from the previous sample.
 */
package rs.lib.mp.ui

import graphics.math.Vec2

class TimedPoint(val time: Long, val point: Vec2) {
    var deltaTime = 0f
    var deltaPos = 0f
}
