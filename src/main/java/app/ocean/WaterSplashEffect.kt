/*
 * Builds a splash particle system for a landscape actor, with the same shaders and texture as the
 * wake. The two setters scale fade time and scale from their base values.
 */
package app.ocean

import app.render.gl.ParticleSystem
import rs.lib.mp.pixi.PixiRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class WaterSplashEffect(renderer: PixiRenderer, sprite: LandscapeActor) : ParticleLayer(sprite) {


    private var baseRate: Float = 1f

    private var baseSize: Float = 1f

    private var  sizeFactor = 1f

    private var  rateFactor = 1f

    init {
        particles = ParticleSystem(renderer)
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
        // Both bases are still 1 here, so scale and fade time each start at 1.
        particles.scale = baseRate
        particles.fadeTime = baseSize
        particles.timeScale = 1.25f
        // The lifetime is capped at 0.3, which makes the splash short compared with the wake.
        particles.timeLeft = 0.3f
        particles.divisor = 2
    }

    fun setSizeFactor(value: Float) {
        this.sizeFactor = value
        // With baseSize fixed at 1, the fade time equals the factor, so 2 gives 2.
        this.particles.fadeTime = baseSize * value
    }

    fun setRateFactor(value: Float) {
        this.rateFactor = value
        // With baseRate at 1, the scale equals the factor.
        this.particles.scale = baseRate * value
    }

}
