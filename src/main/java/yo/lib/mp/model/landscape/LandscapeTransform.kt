/*
 * Holds a landscape view's scale and pan. assign copies the pan components into this object's own
 * Vec2, so copies never share a pan object.
 */
package yo.lib.mp.model.landscape

import graphics.math.Vec2

class LandscapeTransform {
    @JvmField
    var scale: Float = 1f

    var pan: Vec2 = Vec2(0.0f, 0.0f)

    constructor()

    constructor(source: LandscapeTransform) : this() {
        assign(source)
    }

    fun assign(t: LandscapeTransform) {
        pan.values[0] = t.pan.values[0]
        pan.values[1] = t.pan.values[1]
        scale = t.scale
    }

    fun copy(): LandscapeTransform {
        return LandscapeTransform(this)
    }

    override fun toString(): String {
        return "scale=${scale}, pan=${pan.values[0]}, ${pan.values[1]}"
    }

}
