/*
 * Sets up a particle system that draws a vessel's wake and starts it at once. The rate setter and
 * the inner Trail both write to the same shared particles instance, so whichever call last sets
 * scale, fade time or alpha wins.
 */
package app.ocean

import app.render.gl.ParticleSystem
import duck.Vessel

class VesselWakeEffect(vessel: Vessel) : ParticleLayer(vessel) {


    private var rateFactor: Float = 1f

    private lateinit var vessel: Vessel

    private var  baseRate  = 1f

    private var baseSize: Float = 1f


    init {
        this.vessel = vessel
        val renderer = vessel.life.renderer
        // This is assigned before scale is set below, so the particle scale starts at 100.
        baseRate = 100f
        baseSize = 1f
        // The !! throws if the vessel's life has no renderer, so one must exist at construction.
        particles = ParticleSystem(renderer!!)
        particles.loadShader(
            ParticleSystem.Stage.UPDATE,
            "shaders/particles/update.glsl",
            emptySet()
        )
        particles.loadShader(
            ParticleSystem.Stage.RENDER,
            "shaders/particles/render.glsl",
            emptySet()
        )
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setSize(16)
        particles.scale = baseRate
        particles.fadeTime = baseSize
        particles.timeScale = 1.2f
        particles.divisor = 2
        particles.start()
    }

    private val trail = Trail()

    /**
     * The wake's trail behind the vessel.
     */
    fun getTrail(): Trail = trail

    inner class Trail {
        fun setAlpha(value: Float) {
            particles.alpha = value
        }

        /**
         * Moves the trail's start by (x, y) in the vessel's units.
         */
        fun setOffset(x: Float, y: Float) {
            offsetX = x
            offsetY = y
        }

        /**
         * How long the trail's particles last before they fade (the particles' fade time).
         */
        fun setLength(value: Float) {
            // This overwrites the fade time of 1 set in init.
            particles.fadeTime = value
        }
    }

    fun getRateFactor(): Float {
        return rateFactor
    }

    fun setRateFactor(value: Float) {
        rateFactor = value
        // Scale is always recomputed from the base, so a factor of 0.5 gives 50, whatever the
        // earlier factor was.
        particles.scale = baseRate * value
    }

}
