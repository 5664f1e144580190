/*
 * Draws a ParticleSystem bound to a landscape actor as a GL renderable. Subclasses must assign
 * particles before any render or start call, and the owner advances time. Each doRender takes its
 * step from the previous render's time and updates the particles. It then draws them with the
 * actor's transform shifted by offsetX/offsetY and a colour adjusted for the actor's worldZ. The
 * particles are disposed when the layer leaves the stage.
 */
package app.ocean

import android.opengl.GLES20
import app.render.gl.GlUtils
import app.render.gl.ParticleSystem
import runtime.Clock
import rs.lib.mp.pixi.GlRenderable
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ParticleLayer(private val actor: LandscapeActor) : GlRenderable() {
    lateinit var particles: ParticleSystem
    private val startTime: Long = Clock.now()
    var time = 0f

    /**
     * Starts at 0, so the first render's step equals time itself.
     */
    private var lastTime = 0f
    val isActive get() = particles.isStarted

    /**
     * Where the particles are drawn from, in the layer's own units (a wake's trail behind its
     * vessel).
     */
    var offsetX = 0f
    var offsetY = 0f
    private val offsetMatrix = FloatArray(16)

    /**
     * The column-major 4x4 [transform] moved by (offsetX, offsetY) in the layer's own units.
     */
    private fun offsetTransform(transform: FloatArray): FloatArray {
        // With no offset the caller's array is returned as is. Otherwise the shared offsetMatrix
        // is overwritten, so its result holds only until the next call.
        if (offsetX == 0f && offsetY == 0f) return transform
        transform.copyInto(offsetMatrix)
        for (r in 0..3) {
            // Adds column 0 times offsetX and column 1 times offsetY to the translation column,
            // the same as multiplying by a translation on the right; identity with offsetX 5 gives
            // element 12 = 5.
            offsetMatrix[12 + r] += transform[r] * offsetX + transform[4 + r] * offsetY
        }
        return offsetMatrix
    }

    override fun doInit() = Unit

    override fun doRender(transform: FloatArray) {
        val dt = time - lastTime
        lastTime = time
        // A system that is not rendered is updated with a zero step, so its simulation does not
        // advance.
        val effectiveDt = if (particles.isRendered) dt else 0f
        val rs = GlUtils
        var stencilState: Int? = null
        var scissorState: Int? = null
        // Stencil and scissor states are recorded so they can be re-enabled before drawing, while
        // all three tests are off during the update.
        if (GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)) {
            stencilState = GLES20.GL_STENCIL_TEST
        }
        if (GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)) {
            scissorState = GLES20.GL_SCISSOR_TEST
        }
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particles.update(time, effectiveDt)
        particles.transform = offsetTransform(transform)
        // The colour comes from the actor's content and is then adjusted for the actor's worldZ.
        val colorTransform = actor.content.requestColorTransform()
        particles.colorTransform = colorTransform
        actor.context.updateColorTransform(particles.colorTransform, actor.worldZ)
        if (stencilState != null) {
            GLES20.glEnable(stencilState)
        }
        if (scissorState != null) {
            GLES20.glEnable(scissorState)
        }
        particles.render()
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    fun start() {
        particles.start()
    }
}
