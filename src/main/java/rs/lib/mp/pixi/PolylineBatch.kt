package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.GlProgram
import app.render.gl.GlUtils
import app.render.gl.Mesh
import graphics.math.HalfFloat
import graphics.math.Mat2

import graphics.math.Vec2

/**
 * Draws a line strip through its points (a rope, a trace), with the render batch's vertex layout:
 * each point gets its own colour (r, g, b, a in a Mat2, white when not given) multiplied by this
 * object's colour transform and alpha.
 */
class PolylineBatch : GlRenderable() {
    private var points: Array<Vec2> = emptyArray()
    private var colors: Array<Mat2> = emptyArray()
    private var lineWidth = 1.0f
    private var vertexData: ShortArray = ShortArray(0)
    private val geometry: Mesh = Mesh()

    init {
        // Mode 3 is GL_LINE_STRIP; position 2, uv 2, colour multiply 4, colour add 4.
        geometry.setDrawMode(3)
        geometry.attributes.add(Pair(2, GlUtils.halfFloatType))
        geometry.attributes.add(Pair(2, GlUtils.halfFloatType))
        geometry.attributes.add(Pair(4, GlUtils.halfFloatType))
        geometry.attributes.add(Pair(4, GlUtils.halfFloatType))
    }

    fun getPoints(): Array<Vec2> = points

    fun setPoints(value: Array<Vec2>) {
        points = value
    }

    fun getColors(): Array<Mat2> = colors

    fun setColors(value: Array<Mat2>) {
        colors = value
    }

    fun getLineWidth(): Float = lineWidth

    fun setLineWidth(value: Float) {
        lineWidth = value
    }

    private fun updateBuffers() {
        val fs: FloatArray = requestColorTransform()
        val n = points.size * 12
        if (vertexData.size != n) {
            vertexData = ShortArray(n)
        }
        for (i in points.indices) {
            val k = i * 12
            val p = points[i].getValues()
            val c = if (i < colors.size) colors[i].getValues() else null
            vertexData[k] = HalfFloat.toHalf(p[0])
            vertexData[k + 1] = HalfFloat.toHalf(p[1])
            vertexData[k + 2] = HalfFloat.toHalf(0.0f)
            vertexData[k + 3] = HalfFloat.toHalf(0.0f)
            for (j in 0 until 4) {
                var mul = fs[j] * (c?.get(j) ?: 1.0f)
                if (j == 3) mul *= alpha
                vertexData[k + 4 + j] = HalfFloat.toHalf(mul)
                vertexData[k + 8 + j] = HalfFloat.toHalf(fs[4 + j])
            }
        }
    }

    override fun doInit() {
        shader = renderer.displayList.obtain(renderer, "shaders/render_batch.glsl")
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized() || points.size < 2) {
            return
        }
        updateBuffers()
        val shader: GlProgram = requireShader()
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        // 3042 is GL_BLEND; 770 and 771 are SRC_ALPHA and ONE_MINUS_SRC_ALPHA.
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        GLES20.glLineWidth(lineWidth)
        geometry.drawVertices(vertexData, points.size)
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            geometry.dispose()
        }
        super.doDispose()
    }
}
