/*
 * Draws a single gradientWidth by gradientHeight quad with a shader, passing colour, world
 * position, height and four factors as uniforms. doInit loads the shader and fills the indices,
 * and setSize rebuilds the corner vertices.
 */
package app.landscape.effects

import android.opengl.GLES20
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.lib.mp.pixi.GlRenderable

class Gradient : GlRenderable() {
    /**
     * Read only in loadShader, which doInit calls, so setDirection only affects the shader if it
     * runs before init.
     */
    private var direction = 4

    private var gradientWidth = 200
    private var gradientHeight = 200
    /**
     * Corners (0,0), (w,0), (w,h), (0,h) as x,y pairs.
     */
    private val vertices = FloatArray(8)
    /**
     * Two triangles, 0-1-2 and 0-2-3, cover the quad.
     */
    private val indices = ShortArray(6)
    var factors: Array<Float> = arrayOf(0.66f, 0.34f, 0.8f, 1.8f)
        private set
    private val mesh = Mesh()

    private fun loadShader() {
        val defs = mutableSetOf<String>()
        if (direction == 3) {
            defs.add("INVERSE")
        }
        shader = renderer.getShaderManager().getShader(renderer, "shaders/top_cover_renderable.glsl", defs)
    }

    private fun updateVertices() {
        val v = vertices
        v[0] = 0f
        v[1] = 0f
        v[2] = gradientWidth.toFloat()
        v[3] = 0f
        v[4] = gradientWidth.toFloat()
        v[5] = gradientHeight.toFloat()
        v[6] = 0f
        v[7] = gradientHeight.toFloat()
    }

    override fun doDispose() {
        // The mesh is released only when GL state exists.
        if (isGlInitialized()) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        // Two floats per vertex, matching the vertices array.
        mesh.getAttributes().add(Pair(2, GlUtils.getFloatType()))
        updateVertices()
    }

    override fun doRender(transform: FloatArray) {
        val shader = requireShader()
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val colorTransform = requestColorTransform()
        shader.setVector4Array("uColor", floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], getAlpha()), 1)
        // Entries 2 and 5 are read as the world translation; with stage height 800 and wy 100 the
        // shader gets y 700.
        val t = getWorldTransform()
        val wx = t[2]
        val wy = t[5]
        // Position is passed in GL window coordinates (y flipped)
        shader.setVector4Array("uData", floatArrayOf(wx, requireStage().getHeight() - wy, gradientHeight.toFloat(), 0f), 1)
        shader.setVector4Array("uFactors", floatArrayOf(factors[0], factors[1], factors[2], factors[3]), 1)
        mesh.draw(vertices, indices, 4)
    }

    fun setSize(w: Int, h: Int) {
        // Same size skips the vertex rebuild.
        if (gradientWidth == w && gradientHeight == h) return
        gradientWidth = w
        gradientHeight = h
        updateVertices()
    }

    fun setDirection(d: Int) {
        direction = d
    }

    fun getSecondFactor(): Float = factors[1]

    companion object {
    }
}
