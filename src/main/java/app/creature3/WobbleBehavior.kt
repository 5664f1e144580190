/*
 * Sways a creature through a custom transform while moving `worldY` toward `baseY`. It finishes
 * once a step would pass `baseY`, then drops the transform and restores the saved rotation.
 */
package app.creature3

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.Matrix3Utils

class WobbleBehavior (creature: Creature, private val baseY: Float): CreatureBehavior(creature) {

    private var angle = 0f
    private var wobbleAngle = 0f
    private var savedRotation = Float.NaN

    private fun updateTransform() {
        // The sway pivots around a point offset from the pivot by the position's y minus `pivotY`.
        val shakeRadius = creature.getPosition().values[1] - creature.pivotY
        val customTransform = creature.customTransform ?: throw IllegalStateException("Required value was null.")
        Matrix3Utils.resetTransform2d(customTransform)
        Matrix3Utils.scale(customTransform, creature.scaleX, creature.scaleY)
        Matrix3Utils.translate(customTransform, 0f, -shakeRadius)
        Matrix3Utils.rotate(customTransform, sin(wobbleAngle), cos(wobbleAngle))
        Matrix3Utils.translate(customTransform, 0f, shakeRadius)
        Matrix3Utils.translate(customTransform, creature.screenX, creature.screenY)
        creature.customTransformUpdated()
    }

    override fun doFinish() {

        creature.moving = false
        creature.customTransform = null
        creature.rotation = savedRotation
    }

    override fun doStart() {

        val armature = creature.getBodyRef().getArmature() ?: throw IllegalStateException("Required value was null.")
        val animation = armature.animation
        savedRotation = creature.rotation
        creature.customTransform = Matrix3Utils.identity3()

        animation.play("default")
        creature.moving = true
        updateTransform()
    }

    override fun doTick (l: Long) {

        // The phase grows by π·l/1000 wrapped below π, about 0.05 rad for l = 16, and the sway
        // swings within ±5°.
        angle += (PI * l / 1000 % PI).toFloat()
        wobbleAngle = (sin(angle) * 5 * PI / 180).toFloat()
        updateTransform()
        val direction = if (creature.projector != null) -1f else 1f
        // For example, with a projector, speedFactor 1 and l = 16, `worldY` drops by 2.56.
        val dy = 160.0f * direction * creature.speedFactor
        val testY = creature.worldY + dy * 1.0f * l / 1000
        // A step that passes `baseY` in the direction of travel is clamped to it and ends the
        // wobble.
        val outside = direction < 0 == (testY < baseY)
        val y = if(outside) baseY else testY
        creature.worldY=y
        if (creature.controlled) {
            val a: Float = creature.landscapeView.context.windSpeed
            // Wind drift grows with the square of the wind speed and keeps its sign; wind -3 and l
            // = 16 give -0.0576.
            var da = a * a * 0.4f * l / 1000
            if (a < 0.0f) {
                da = -da
            }
            creature.worldX += da
        }
        if(outside) {
            finish()
        }
    }
}
