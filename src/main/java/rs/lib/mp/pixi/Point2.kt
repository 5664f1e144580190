/*
 * Mutable 2D float point with public JVM fields, copied in place by copyFrom.
 */
package rs.lib.mp.pixi

class Point2 {
    @JvmField
    var x: Float

    @JvmField
    var y: Float


    constructor() {
        this.x = 0f
        this.y = 0f
    }

    fun copyFrom(ob: Point2) {
        this.x = ob.x
        this.y = ob.y
    }


    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
