package app.ocean

import app.render.gl.ParticleSystem

class SplashEffect(animal: OceanAnimal) : ParticleLayer(animal) {
    private var sizeFactor = 1f
    private var rateFactor = 1f
    private var baseSize = 1f
    private var baseRate = 1f
    @Volatile private var ready = false

    init {
        val oceanLife = animal.oceanLife
        val renderer = oceanLife.renderer
        baseSize = 250f
        // Bigger animals get a smaller base fade time, for example a size of 5 gives 2.
        baseRate = 10f / animal.info.length
        // The particle system is created on the render thread, so particles is unset until that
        // runs. The setters only store their factors until then, and the factors are applied here.
        renderer.runOnRenderThread {
            this.particles = ParticleSystem(renderer).also { particles ->
                particles.loadShader(ParticleSystem.Stage.UPDATE, "shaders/particles/update.glsl", emptySet())
                particles.loadShader(ParticleSystem.Stage.RENDER, "shaders/particles/render.glsl", emptySet())
                particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
                particles.setSize(16)
                particles.scale = baseSize * sizeFactor
                particles.fadeTime = baseRate * rateFactor
                particles.timeScale = 1.25f
                particles.timeLeft = 0.3f
                particles.divisor = 2
            }
            ready = true
        }
    }

    fun setRateFactor(g: Float) {
        rateFactor = g
        // Factors always apply to the base values, not the current ones, so repeated calls don't
        // compound.
        if (ready) particles.fadeTime = baseRate * g
    }

    fun setSizeFactor(f: Float) {
        sizeFactor = f
        if (ready) particles.scale = baseSize * f
    }
}
