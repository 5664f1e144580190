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
        baseRate = 100f
        baseSize = 1f
        // This throws if onInitialize returned null, so no half-built wake exists without a
        // renderer.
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
        // Emission starts only after the shaders, texture and tuning values are set.
        particles.start()
    }

    fun getRateFactor(): Float {
        return rateFactor
    }

    fun setRateFactor(value: Float) {
        rateFactor = value
        // baseRate is 100, so a factor of 0.5 gives scale 50; each call replaces the last.
        particles.scale = baseRate * value
    }

}
