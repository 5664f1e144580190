/*
 * A landscape actor that wanders inside its flock's pivot rectangle, one straight step at a time.
 * start picks the first target. tick moves the sheep at a constant speed until the distance walked
 * passes the step length, then onStepFinish picks a new target. Each target's screen y is turned
 * into world depth through the projector, so the projector must be set before start. updateLight
 * tints the sheep from its wool colour, the snowiness and the flock's light transform.
 */
package yo.lib.gl.effect.sheep

import random.RandomSource
import graphics.math.Vec2
import landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import color.ColorTransforms
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.sqrt

class Sheep(private val flock: SheepFlock, landscapeView: LandscapeView, displayObject: DisplayObject) : LandscapeActor(landscapeView, displayObject) {
    private var stepProgress = 0f
    private val myTargetPoint = Vec2()
    private var stepLength = Float.NaN
    private var speed = 0f
    private val colorVector = ColorTransforms.create()
    /**
     * Default wool colour; the flock darkens one random sheep to 0x555555.
     */
    private var woolColor: Int = 0xCCCCCC

    override fun getColor(): Int = woolColor

    override fun setColor(value: Int) {
        woolColor = value
    }

    private fun onStepFinish() {
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val area = this.flock.pivotRect

        val randomPoint = this.flock.randomisePointInsideArea(area)
        this.myTargetPoint.values[0] = randomPoint.values[0]
        this.myTargetPoint.values[1] = this.projector!!.computeDepth(randomPoint.values[1])

        // The first step always starts slow.
        if (this.speed == 0f) {
            this.speed = 0.001f
        } else {
            var speedTarget = 1f
            // speedTarget is the chance of walking quickly next: 0.7 if the last step was faster
            // than the slow speed, otherwise 0.2.
            if (this.speed > 0.001f * this.flock.vectorScale) speedTarget = 0.7f else speedTarget *= 0.2f

            if (RandomSource.nextFloat() < speedTarget) {
                // Fast speed is 0.002..0.007 per ms before scaling.
                this.speed = (2f + RandomSource.nextFloat() * 5f) / 1000f
            } else {
                this.speed = 0.001f
            }
        }
        this.speed *= this.flock.vectorScale

        var dx = this.myTargetPoint.values[0] - this.worldX
        var dz = this.myTargetPoint.values[1] - this.worldZ
        val len = sqrt(dx * dx + dz * dz)
        this.stepLength = len
        this.stepProgress = 0f
        dx *= this.speed
        dz *= this.speed

        // Normalising by len makes the velocity magnitude equal to speed per ms. Example: len 50
        // and speed 0.005 make the step last 10000 ms.
        this.vx = dx / len
        this.vz = dz / len
    }

    fun start() {
        startNextStep()
    }

    public override fun tick(intervalMs: Long) {
        super.tick(intervalMs)
        // Before start is called, speed is 0 and the sheep stays put.
        if (this.speed == 0f) return

        this.stepProgress += this.speed * intervalMs.toFloat()
        // Progress is checked before moving, so the tick that ends a step does not move the sheep.
        if (this.stepProgress > this.stepLength) {
            onStepFinish()
            return
        }

        this.worldX += this.vx * intervalMs.toFloat()
        this.worldZ += this.vz * intervalMs.toFloat()
    }

    fun updateLight(colorTransform: FloatArray, snowiness: Float) {
        // Wool colour and snowiness set the base tint; multiplying by the landscape light then
        // applies that result to the content.
        ColorTransforms.applyColor(this.colorVector, this.color, snowiness)
        ColorTransforms.multiply(colorVector, colorTransform)
        DisplayUtil.setColorTransformRecursive(this.content, this.colorVector)
    }
}
