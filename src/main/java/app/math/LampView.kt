/*
 * Shows a lamp with a rotating ray whose brightness follows the ray's angle. tick advances the
 * angle, wraps it, and derives the brightness from it. applyColorTransforms then tints the lamp
 * with the stage transform and the ray with rayColorTransform, filled from that brightness. The
 * ray's geometry is delegated to RayBeam.
 */
package app.math

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureDisplayObject

import debug.DebugFlags

import color.ColorTransforms

import kotlin.math.PI

class LampView(private val lampImage: TextureDisplayObject, private val rayImage: TextureDisplayObject) : DisplayObjectContainer() {
    @JvmField
    var rayColorTransform: FloatArray = ColorTransforms.create()
    private var angle = 0f
    private var brightness = 1f
    private var speed = 1.7f
    private val rayShape: RayBeam

    private fun applyColorTransforms() {
        val ct = RenderStage.instance.stageTransform
        ColorTransforms.fill(rayColorTransform, brightness, false, ct)
        lampImage.colorTransform = ct
        rayImage.colorTransform = rayColorTransform
    }

    public override fun doDispose() {
    }

    fun refresh() {
        applyColorTransforms()
    }

    fun setAngle(v: Float) {
        angle = v
        rayShape.setAngle(v)
    }

    fun setSpeed(v: Float) {
        speed = v
    }

    fun setRayLength(v: Float) {
        rayShape.setLength(v)
    }

    fun setRayScale(v: Float) {
        rayShape.setScale(v)
    }

    /**
     * Adds speed × timeDelta / 20 / DebugFlags.speedScale degrees, so with speed 1.7, 20 ms and a
     * scale of 1 the angle rises by 1.7. Past 360 it resets to 0. Brightness is cos(angle) on the
     * front half, below 90 or above 270, so 0 gives 1 and 60 gives 0.5, and 0 elsewhere.
     */
    fun tick(timeDelta: Long) {
        val angle: Float = this.angle + speed * timeDelta / 20 / DebugFlags.speedScale
        setAngle(if (angle > 360) 0f else angle)
        brightness = 0f
        if (this.angle < 90 || this.angle > 270) {
            brightness = Math.cos((this.angle.toDouble()) * PI / 180).toFloat()
        }
        applyColorTransforms()
    }

    companion object {}

    init {
        interactive = false
        addChild(rayImage)
        rayShape = RayBeam(rayImage)
        rayShape.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }
}
