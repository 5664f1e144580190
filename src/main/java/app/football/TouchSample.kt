/*
 * Pairs a touch position with its clock time in milliseconds.
 */
package app.football

import graphics.math.Vec2

class TouchSample(val timeMillis: Long, val position: Vec2) {

}
