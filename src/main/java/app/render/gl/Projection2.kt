/*
 * Maps between 3D world positions and 2D screen positions with a divide by depth. x scales by
 * focal/z around offsetX, and y converges toward pivot plus offsetY as depth grows, so distant
 * points meet along that row. Each mapping falls back to identity when its perspective or tilt
 * flag is off or focal is NaN.
 */
package app.render.gl

import graphics.math.Vec2
import graphics.math.Vec3
import rs.core.event.FunctionSignal

open class Projection2 {
    @JvmField
    val events: FunctionSignal = FunctionSignal()
    @JvmField
    var scaleFactor: Float = 1f
    var focal: Float = 0f
    var pivot: Float = 0f
    var offsetX: Float = 0f
    var offsetY: Float = 0f
    @set:JvmName("setScaleValue")
    var scale: Float = 0f

    fun setScale(value: Float) {
        scale = value
    }
    var perspectiveEnabled: Boolean = true
    var tiltEnabled: Boolean = true

    /** The focal length, read by the landscape's parts and actors as pixels per meter of depth. */
    val focalLength: Float
        get() = focal

    val pixelsPerMeter: Float
        get() = focal

    open fun reset() {
    }

    fun unprojectX(x: Float, depth: Float): Float =
        if (!perspectiveEnabled || focal.isNaN()) {
            x
        } else {
            (x - offsetX) * depth / focal
        }

    fun unprojectY(y: Float, depth: Float): Float =
        if (!tiltEnabled || focal.isNaN()) {
            y
        } else {
            (((y - offsetY) - pivot) * depth + pivot * focal) / focal
        }

    /**
     * Inverse of projectY for a ground point: with focal 2, pivot 100 and offsetY 0, a y of 50
     * gives -200/-50 = 4.
     */
    fun computeDepth(y: Float): Float = -(focal * pivot) / ((y - offsetY) - pivot)

    /**
     * A zoom of zero yields 1; otherwise the result is scale/zoom, or focal/zoom while scale is
     * still 0.
     */
    fun computeZoom(zoom: Float): Float =
        if (zoom == 0f) {
            1f
        } else if (scale == 0f) {
            focal / zoom
        } else {
            scale / zoom
        }

    /**
     * Overwrites focal: for example, 1080, 1920 and a coefficient of 2 give 1.125.
     */
    fun setAspectRatio(
        width: Int,
        height: Int,
        widthCoeff: Float,
    ) {
        focal = (width * widthCoeff) / height
    }

    /**
     * Solves focal and pivot so that, with offsetY 0, computeDepth(y1) returns pz1 and
     * computeDepth(y2) returns pz2.
     */
    fun setPerspective(
        y1: Float,
        pz1: Float,
        y2: Float,
        pz2: Float,
    ) {
        val tmp = y1 * pz1
        val f = (pz1 * pz2 * (y2 - y1)) / (y2 * pz2 - tmp)
        pivot = tmp / (pz1 - f)
        focal = f
    }

    fun project(worldPos: Vec3): Vec2 =
        Vec2(
            projectX(worldPos.values[0], worldPos.values[2]),
            projectY(worldPos.values[1], worldPos.values[2]),
        )

    fun projectX(
        x: Float,
        z: Float,
    ): Float =
        if (!perspectiveEnabled) {
            x
        } else if (!focal.isNaN()) {
            (x * focal) / z + offsetX
        } else {
            x
        }

    open fun projectY(
        y: Float,
        z: Float,
    ): Float =
        if (!tiltEnabled) {
            y
        } else if (z == 0f) {
            y
        } else if (!focal.isNaN()) {
            offsetY + y + (pivot - y) * (z - focal) / z
        } else {
            y
        }
}
