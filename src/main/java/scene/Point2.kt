/*
 * Holds a 2D transform of position, skew and scale, with scale starting at 1 and the rest at 0.
 * copyFrom copies all six fields, and set and link only delegate to it. roundSkew replaces each
 * skew with SkewRounder.round of it, converted to Float, and leaves position and scale alone.
 */
package scene

import app.animation.sync.SkewRounder

class Point2 {
    var x: Float = 0f
    var y: Float = 0f
    var skewX: Float = 0f
    var skewY: Float = 0f
    @JvmField
    var scaleX: Float = 1f
    @JvmField
    var scaleY: Float = 1f

    fun copyFrom(transform: Point2) {
        x = transform.x
        y = transform.y
        skewX = transform.skewX
        skewY = transform.skewY
        scaleX = transform.scaleX
        scaleY = transform.scaleY
    }

    fun set(transform: Point2) {
        copyFrom(transform)
    }

    /** Takes the values of the point it is linked to (the point a converter has just filled). */
    fun link(source: Point2) {
        copyFrom(source)
    }

    fun roundSkew() {
      val skewRounder = SkewRounder
      skewX = skewRounder.round(skewX).toFloat()
      skewY = skewRounder.round(skewY).toFloat()
    }

    override fun toString(): String {
        return "x:$x y:$y skewX:$skewX skewY:$skewY scaleX:$scaleX scaleY:$scaleY"
    }
}
