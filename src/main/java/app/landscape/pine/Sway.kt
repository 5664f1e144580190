/*
 * Wraps one swaying display object: rotation goes to the object itself, while tinting goes
 * separately to its body_mc and snow_mc children, found by name hash.
 */
package app.landscape.pine

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.time2.NameHashes.NameHasher

class Sway(private val dob: DisplayObject) {

    /**
     * Phase in radians fed to sin by PineGroup; it keeps growing and is never wrapped.
     */
    var angle : Float = 0f

    private val bodyMc : DisplayObject
    private val snowMc : DisplayObject?

    init {
        var bodyMc: DisplayObject? = null
        var snowMc: DisplayObject? = null
        if (dob is DisplayObjectContainer) {
            val bodyMcHash = NameHasher.hash("body_mc")
            for (c in dob.children) {
                if (c.nameHash == bodyMcHash) {
                    bodyMc = c
                    break
                }
            }
            val snowMcHash = NameHasher.hash("snow_mc")
            for (c in dob.children) {
                if (c.nameHash == snowMcHash) {
                    snowMc = c
                    break
                }
            }
        }
        this.snowMc = snowMc
        // Without a body_mc child, the whole object is tinted as the body.
        this.bodyMc = bodyMc ?: dob
    }

    fun applyRotation(rotationAngle: Float) {
        dob.rotation = rotationAngle
    }

    fun updateMatrices(localMatrix: FloatArray, snowMatrix: FloatArray) {
        DisplayUtil.setColorTransformRecursive(bodyMc, localMatrix)
        // Applied after the body tint, so when the body is the whole object, snow_mc still ends up
        // with the snow tint.
        snowMc?.let { s ->
            DisplayUtil.setColorTransformRecursive(s, snowMatrix)
        }
    }
}
