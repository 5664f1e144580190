/*
 * Animates one smoke particle wrapped around a TextureDisplayObject, reading its tuning from the
 * owning Smoke on every call. start() resets the particle, places it at the Smoke's origin in the
 * target's coordinates, and draws randomized per-frame velocities, rotation and scale. update() is
 * then called once per tick to integrate motion and alpha. Alpha follows a three-phase envelope
 * from updateTimeState2, which is recomputed only when the current phase window (lifeMs) runs out.
 * handleSmokeChange2 re-applies changed Smoke parameters to a puff that is already live.
 */
package app.smoke

import graphics.math.Vec2
import random.RandomSource
import rs.core.severe
import rs.lib.mp.pixi.TextureDisplayObject

class Puff(private val dob: TextureDisplayObject, private val smoke: Smoke) {
    companion object {
        private fun randomBetween(min: Float, max: Float): Float {
            return min + RandomSource.Default.nextFloat() * (max - min)
        }
    }

    private var startTime = 0L
    private var alpha = 1f
    private var alphaSpeed = 0f
    private var startScale = 0f
    private var endScale = 0f
    private var scaleUpMs = 0L
    private var scaleDownMs = 0L
    private var scaleSpeed = 0f
    private var animatedScale = 0f
    private var animatedScaleSpeed = 0f
    private var rotationSpeed = 0f
    private var lifeMs = 0L
    private var x = 0f
    private var y = 0f
    private var vx = 0f
    private var vy = 0f
    private var ay = 0f
    private var baseVx = 0f
    private var baseVy = 0f

    var hidden = false

    fun removeFromParent() {
        smoke.target.removeChild(dob)
    }

    fun x(): Float {
        return x
    }

    fun y(): Float {
        return y
    }

    fun hide() {
        dob.visible = false
        hidden = true
    }

    fun update(currentMs: Long) {
        // lifeMs is the end of the current envelope phase, so the alpha rate is recomputed only at
        // phase boundaries.
        if (currentMs - startTime >= lifeMs) {
            updateTimeState2(currentMs)
        }
        alpha += alphaSpeed
        // A puff that fades below zero is hidden and not moved, and Smoke then returns it to its
        // pool.
        if (alpha < 0f) {
            hide()
            return
        } else {
            dob.alpha = alpha
        }
        x += vx
        vy += ay
        y += vy
        dob.x = x
        dob.y = y
        dob.setScale(dob.scale + animatedScaleSpeed)

        rotationSpeed.let {
            val rotation = dob.rotation
            dob.rotation = rotation + it
        }
    }

    fun handleSmokeChange2(currentMs: Long) {
        if (currentMs == -1L) {
            severe("handleSmokeChange(), currentMs is undefined")
        }
        updateTimeState2(currentMs)
        updateWind()
        // The growth rate is only ever raised here, never lowered, so a drop in accel leaves live
        // puffs growing at their old rate.
        val ds = smoke.accel / smoke.fps
        if (ds > animatedScaleSpeed) {
            animatedScaleSpeed = ds
        }
    }

    fun start(startTimeMs: Long) {
        this.startTime = startTimeMs
        lifeMs = 0L
        copySmokeParams()
        alpha = 1f
        alphaSpeed = 0f
        resetMotion()
        val p = Vec2()
        // When the Smoke draws into itself, resetMotion has already put the puff at the Smoke
        // origin (0, 0).
        if (smoke !== smoke.target) {
            p.values[0] = 0f
            p.values[1] = 0f
            smoke.localToGlobal(p, p)
            smoke.target.globalToLocal(p, p)
            x = p.values[0]
            y = p.values[1]
        }
        val fps = smoke.fps
        val windSpeed = smoke.generatorWindSpeed
        // This splits baseWind between x and y by generator wind speed. With wind 0, v=5, so x
        // spreads ±baseWind per second and y not at all. With wind 5, both spread ±0.707·baseWind.
        val v = Math.sqrt((windSpeed * windSpeed + 25).toDouble()).toFloat()
        val h = 5 * smoke.baseWind / v
        val v1 = smoke.baseWind * windSpeed / v
        // Dividing by fps turns per-second values into per-frame steps, because update() adds them
        // once per tick.
        baseVx = randomBetween(-h, h) / fps
        baseVy = randomBetween(-v1, v1) / fps
        val randomVy = baseVy
        baseVx += smoke.offsetX / fps
        baseVy = randomVy + smoke.offsetY / fps
        updateWind()
        updateDrift()
        var rotate = 0f
        if (smoke.rotates) {
            // Up to ±π/4 radians per second.
            rotate = randomBetween(-(Math.PI / 4).toFloat(), (Math.PI / 4).toFloat())
        }

        rotationSpeed = rotate / fps
        dob.rotation = 0f
        // A single random draw sets both scaleX and scaleY, which keeps the puff uniform.
        val speed = randomBetween(smoke.speedRange.getMin(), smoke.speedRange.getMax()).also {
            animatedScale = it
        }

        dob.scaleX = speed
        dob.scaleY = animatedScale
        animatedScaleSpeed = smoke.accel / fps
        dob.visible = true
        update(startTimeMs)
    }

    private fun updateWind() {
        val fps = smoke.fps
        vx = baseVx + smoke.windForce / fps
    }

    private fun updateDrift() {
        val fps = smoke.fps
        // The constant drift moves the puff 5.4 units per second toward smaller y, and ay keeps
        // accelerating it that way.
        vy = baseVy - 5.4f / fps
        ay = -0.2f / (fps * fps)
    }

    private fun updateTimeState2(currentMs: Long) {
        if (currentMs == -1L) {
            severe("updateTimeState(), currentMs is undefined")
            return
        }

        val scale: Float
        var localMs: Long
        var alpha: Float

        localMs = currentMs - startTime
        // Stored parameters are refreshed only when the Smoke's fade rate has risen above the
        // copied one.
        if (smoke.tickRate > scaleSpeed) {
            copySmokeParams()
        }
        val frameMs = smoke.frameMs
        // Example with startScale 0, endScale 1, scaleUpMs 500 and frameMs 66.67. The rate is
        // 1/7.5 ≈ 0.133 per frame, so at localMs 200 alpha is 0.4.
        if (localMs <= scaleUpMs) {
            alphaSpeed = (endScale - startScale) / (scaleUpMs / frameMs)
            scale = startScale + localMs * alphaSpeed / frameMs
            lifeMs = scaleUpMs
        } else if (localMs <= scaleDownMs) {
            alphaSpeed = 0f
            scale = endScale
            lifeMs = scaleDownMs
        } else {
            // The fade runs at scaleSpeed per second. At 0.05 it takes 20 s to go from 1 to 0.
            // lifeMs is pushed far ahead so that no phase is recomputed after this.
            alphaSpeed = -scaleSpeed / (1000f / frameMs)
            scale = endScale + (localMs - scaleDownMs) * alphaSpeed / frameMs
            lifeMs = 1000000L
        }
        alpha = scale

        this.alpha = alpha
        this.alphaSpeed = alphaSpeed
    }

    private fun copySmokeParams() {
        startScale = smoke.spinRate
        endScale = smoke.timeScale
        scaleUpMs = smoke.puffIntervalMs
        scaleDownMs = smoke.lifetimeMs
        scaleSpeed = smoke.tickRate
    }

    private fun resetMotion() {
        x = 0f
        vx = 0f
        y = 0f
        vy = 0f
        ay = 0f
    }
}
