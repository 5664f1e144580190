/*
 * Draws one blended quad of quadWidth by quadHeight through a gradient shader built with a
 * DIRECTION macro. The direction must be set before init, because doInit checks it and loads that
 * shader variant once. setSize only rewrites the vertex array, which the next mesh.draw uses. Each
 * render passes the transform, a tint taken from the color transform plus the object's alpha, and
 * the quad's window position and height, so the shader can place the gradient in screen space.
 */
package app.landscape.effects

import android.opengl.GLES20
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.lib.mp.pixi.GlRenderable

class GradientCoverSprite: GlRenderable() {
    private var quadWidth = 200
    private var quadHeight = 200
    private val vertices: FloatArray = FloatArray(8)
    private val indices = ShortArray(6)
    private val mesh: Mesh = Mesh()
    /**
     * Only 3 and 4 pass the check in doInit; any other value makes init throw.
     */
    private var direction: Int = 4

    private fun loadShader() {
        // The direction is compiled into the shader as a define, so calling setDirection after
        // init does not change the loaded shader.
        val macros = setOf("DIRECTION $direction")
        shader = renderer.shaderRepo.getShader(renderer, "shaders/smooth_gradient_cover.glsl", macros)
    }

    // Quad corners: (0,0), (w,0), (w,h), (0,h)
    private fun updateVertices() {
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = quadWidth.toFloat()
        vertices[3] = 0f
        vertices[4] = quadWidth.toFloat()
        vertices[5] = quadHeight.toFloat()
        vertices[6] = 0f
        vertices[7] = quadHeight.toFloat()
    }

    override fun doDispose() {
        // The mesh is disposed only if GL was initialized.
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        when(direction) {
            4 -> {}
            3 -> {}
            else -> throw IllegalStateException("Unexpected direction = $direction")
        }
        loadShader()
        updateVertices()
        // Two triangles forming the quad
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        // One attribute of two float components per vertex, matching the x,y pairs stored in
        // vertices.
        mesh.attributes.add(Pair(2, GlUtils.instance.getFloatType()))
    }

    override fun doRender(transform: FloatArray) {
        val shader = shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        val glUtils = GlUtils.instance
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val ct = requestColorTransform()
        // Entries 4, 5 and 6 of the color transform become the RGB tint, and the object's own
        // alpha is the fourth component.
        shader.setVector4Array("uColor", floatArrayOf(ct[4], ct[5], ct[6], alpha), 1)
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val m = worldTransform
        val x = m[2]
        val y = m[5]
        // Y is flipped against the stage height because GL window coordinates grow upward. For
        // example, a stage height of 800 and a world y of 200 send 600.
        shader.setVector4Array("uData", floatArrayOf(x, stage.height - y, quadHeight.toFloat(), 0f), 1)
        mesh.draw(vertices, indices, 4)
    }

    fun setSize(w: Int, h: Int) {
        // Equal sizes return early, so the vertex array is not rewritten.
        if (quadWidth == w && quadHeight == h) return
        quadWidth = w
        quadHeight = h
        updateVertices()
    }

    fun setDirection(d: Int) {
        direction = d
    }

    companion object
}
