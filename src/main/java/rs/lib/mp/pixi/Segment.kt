/*
 * Renders a straight line from startPoint to endPoint as a filled quad made of two triangles. It
 * uses a simple shader and a mesh with one two-float attribute per vertex. GL resources are set up
 * in doInit, and vertex positions are rebuilt on every doRender. Moving the endpoints, even by
 * editing their values in place, therefore shows on the next frame. The color comes from the color
 * transform and the object's alpha.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.GlUtils
import app.render.gl.Mesh
import graphics.math.Vec2

class Segment : GlRenderable() {
    private val vertices = FloatArray(8)
    private val indices = shortArrayOf(
        0, 1, 2,
        2, 3, 0
    )
    /**
     * The JVM names keep the generated property setters from clashing with the explicit
     * setStartPoint, setEndPoint and setThickness functions below.
     */
    @set:JvmName("setStartPointValue")
    var startPoint = Vec2()
    @set:JvmName("setEndPointValue")
    var endPoint = Vec2()
    @set:JvmName("setThicknessValue")
    var thickness = 1f

    fun setStartPoint(value: Vec2) {
        startPoint = value
    }

    fun setEndPoint(value: Vec2) {
        endPoint = value
    }

    fun setThickness(value: Float) {
        thickness = value
    }
    private val mesh = Mesh()

    init {
        setColor(0x317EBA)
        mesh.attribs += Pair(2, GlUtils.getFloatType())
    }

    // Builds a quad around the line, offset on both sides by the perpendicular scaled to thickness
    private fun updateVertices() {
        // For start (0,0), end (10,0) and thickness 2, the perpendicular becomes (0,-2). The
        // corners are (0,2), (0,-2), (10,-2) and (10,2), so the quad is twice the thickness wide.
        val dir = endPoint.subtract(startPoint)
        val perp = Vec2(dir.values[1], -dir.values[0])
        perp.setLengthInPlace(thickness)
        val p1 = startPoint.subtract(perp)
        vertices[0] = p1.values[0]
        vertices[1] = p1.values[1]
        val p2 = startPoint.add(perp)
        vertices[2] = p2.values[0]
        vertices[3] = p2.values[1]
        val p3 = endPoint.add(perp)
        vertices[4] = p3.values[0]
        vertices[5] = p3.values[1]
        val p4 = endPoint.subtract(perp)
        vertices[6] = p4.values[0]
        vertices[7] = p4.values[1]
    }

    override fun doDispose() {
        // The mesh is disposed only if GL was initialized.
        if (isGlInitialized) mesh.dispose()
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderCache.acquireShader(renderer, "shaders/simple.glsl")
        updateVertices()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return

        val shader = requireShader()
        shader.bind()
        shader.setMatrix4At(0, transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Entries 4 to 6 of the color transform are sent as the red, green and blue components,
        // and the object's alpha is used as the fourth.
        val ct = requestColorTransform()
        val col = floatArrayOf(ct[4], ct[5], ct[6], alpha)
        shader.setVector4Array("col", col, 1)

        updateVertices()
        mesh.draw(vertices, null, GLES20.GL_TRIANGLES)
    }

    companion object
}
