/*
 * Turns a ray's angle and length into the four corners of its image through a simple perspective
 * projection.
 */
package app.math

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import rs.lib.mp.pixi.TextureDisplayObject

internal class RayBeam(private val image: TextureDisplayObject) {
    private var angle = 0f
    private var scale = 1f
    private var length = 400f
    private var height = 70f
    private var width = 5f

    /**
     * Corners 0 and 3 sit at the lamp and corners 1 and 2 at the projected tip x. The y values
     * come from the lower and upper tip edges, shifted by FloatRange bounds and multiplied by
     * scale. The image is hidden while the tip lies within 2 units of the lamp, which happens at
     * angle 0 or 180.
     */
    private fun updateVertices() {
        val coords = computeVertices(angle, length, width, height)
        image.isVisible = Math.abs(coords[0]) > 2
        image.setCorner(0, scale * (FloatRange.lowerBound + 0), (coords[3] + FloatRange.upperBound) * scale)
        image.setCorner(1, scale * (coords[0] + FloatRange.lowerBound), (coords[3] + FloatRange.upperBound) * scale)
        image.setCorner(2, scale * (coords[0] + FloatRange.lowerBound), (coords[4] + FloatRange.upperBound) * scale)
        image.setCorner(3, scale * (FloatRange.lowerBound + 0), (coords[4] + FloatRange.upperBound) * scale)
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        updateVertices()
    }

    fun setLength(length: Float) {
        this.length = length
        updateVertices()
    }

    /**
     * Does not rebuild the corners, so a new scale shows only after the next setAngle or
     * setLength.
     */
    fun setScale(scale: Float) {
        this.scale = scale
    }

    companion object {
        /**
         * Perspective projection of the beam with a viewer distance of 500: returns the tip x,
         * the right and left edges at the lamp and the lower and upper edges at the tip.
         */
        fun computeVertices(angle: Float, length: Float, width: Float, height: Float): FloatArray {
            // The angle is turned by -90°. For angle 90 and length 400: cos = -1, sin = 0, lh =
            // 300 and farDistance = 800, so the tip x is -400 × 500 / 800 = -250. For angle 0, lh
            // = -100, farDistance = 400 and the tip x is 0.
            val radians = ((-angle - 90) * PI / 180).toFloat().toDouble()
            val cosine = cos(radians)
            val sine = sin(radians)
            val lh = (sine * length + 100f + 200f).toFloat()
            val fw = width / 2
            val fh = height / 2
            val distance = 500f
            val x0 = 0f
            val y0 = 0f
            val farDistance = lh + distance
            val nearDistance = 0 + distance
            return floatArrayOf(
                (cosine * length).toFloat() * distance / farDistance,
                (fw + x0) * distance / nearDistance,
                (x0 - fw) * distance / nearDistance,
                (y0 - fh) * distance / farDistance,
                (fh + y0) * distance / farDistance
            )
        }
    }
}
