/*
 * Builds tween properties for a DisplayObject's x, y and alpha by wrapping each field in an
 * anonymous PropertyReference whose get and set read and write that field directly, with the
 * field's name as the reference label.
 */
package app.animation

import rs.lib.mp.pixi.DisplayObject
import app.tween.FloatProperty
import app.tween.Property
import app.tween.PropertyReference

object ObjectTweens {
    @JvmStatic
    fun xTween(dob: DisplayObject): Property {
        return Property.create(dob, object: PropertyReference<DisplayObject, Float>("x") {
            override fun get(ob: DisplayObject): Float {
                return ob.x
            }

            override fun set(ob: DisplayObject, f: Float) {
                ob.x = f
            }
        })
    }

    @JvmStatic
    fun yTween(dob: DisplayObject): Property {
        return Property.create(dob, object: PropertyReference<DisplayObject, Float>("y") {
            override fun get(ob: DisplayObject): Float {
                return ob.y
            }

            override fun set(ob: DisplayObject, f: Float) {
                ob.y = f
            }
        })
    }

    /**
     * Unlike xTween and yTween, which return a plain Property, this one goes through
     * FloatProperty.create and returns a FloatProperty.
     */
    @JvmStatic
    fun alphaTween(dob: DisplayObject): FloatProperty {
        return FloatProperty.create(dob, object: PropertyReference<DisplayObject, Float>("alpha") {
            override fun get(ob: DisplayObject): Float {
                return ob.alpha
            }

            override fun set(ob: DisplayObject, f: Float) {
                ob.alpha = f
            }
        })
    }
}
