package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.Shader2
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
class PolylineBatch() : GlRenderable() {
    @get:JvmName("pointsValue")
    @set:JvmName("setPointsValue")
    var points: Array<Vec2> = emptyArray()
    private var colors: Array<Mat2> = emptyArray()
    private var lineWidth = 1.0f

    /**
     * Pieces each segment is drawn in, on a Catmull-Rom curve through the points; 1 draws straight
     * segments.
     */
    var subdivisions = 1
    private var vertexData: ShortArray = ShortArray(0)
    private val geometry: Mesh = Mesh()
    private var drawnCount = 0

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

    /** The width of a line batch is its line width. */
    override fun getWidth(): Float = lineWidth

    override fun setWidth(value: Float) {
        lineWidth = value
    }

    /** The drawn points: each segment split into subdivisions pieces on a Catmull-Rom curve. */
    private fun curvePoints(): List<FloatArray> {
        val n = Math.max(1, subdivisions)
        val result = ArrayList<FloatArray>()
        for (i in points.indices) {
            if (i == points.size - 1 || n == 1) {
                result.add(floatArrayOf(points[i].getX(), points[i].getY(), i.toFloat()))
                continue
            }
            val p0 = points[Math.max(0, i - 1)]
            val p1 = points[i]
            val p2 = points[i + 1]
            val p3 = points[Math.min(points.size - 1, i + 2)]
            for (k in 0 until n) {
                val t = k.toFloat() / n
                val t2 = t * t
                val t3 = t2 * t
                val x = 0.5f * (2f * p1.getX() + (p2.getX() - p0.getX()) * t + (2f * p0.getX() - 5f * p1.getX() + 4f * p2.getX() - p3.getX()) * t2 + (3f * p1.getX() - p0.getX() - 3f * p2.getX() + p3.getX()) * t3)
                val y = 0.5f * (2f * p1.getY() + (p2.getY() - p0.getY()) * t + (2f * p0.getY() - 5f * p1.getY() + 4f * p2.getY() - p3.getY()) * t2 + (3f * p1.getY() - p0.getY() - 3f * p2.getY() + p3.getY()) * t3)
                result.add(floatArrayOf(x, y, i + t))
            }
        }
        return result
    }

    private fun updateBuffers() {
        val fs: FloatArray = requestColorTransform()
        val drawn = curvePoints()
        drawnCount = drawn.size
        val n = drawn.size * 12
        if (vertexData.size != n) {
            vertexData = ShortArray(n)
        }
        for (i in drawn.indices) {
            val k = i * 12
            val p = drawn[i]
            // A curve point takes the colour of the point its segment starts at.
            val ci = p[2].toInt()
            val c = if (ci < colors.size) colors[ci].getValues() else null
            vertexData[k] = HalfFloat.toHalf(p[0])
            vertexData[k + 1] = HalfFloat.toHalf(p[1])
            val uv = ropeUv(p[2])
            vertexData[k + 2] = HalfFloat.toHalf(uv[0])
            vertexData[k + 3] = HalfFloat.toHalf(uv[1])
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
        if (textured && uvMapper == null) {
            return
        }
        updateBuffers()
        val shader: Shader2 = requireShader()
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        // 3042 is GL_BLEND; 770 and 771 are SRC_ALPHA and ONE_MINUS_SRC_ALPHA.
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        GLES20.glLineWidth(lineWidth)
        uvMapper?.texture?.bindToUnit(0)
        geometry.drawVertices(vertexData, drawnCount)
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            geometry.dispose()
        }
        super.doDispose()
    }

    /** A textured line (a rope) waits for its [uvMapper] before it is drawn. */
    private var textured = false

    /**
     * The texture region laid along the line: u runs from the first point (0) to the last (1),
     * v stays in the middle of the region. Without one the line takes its colours alone.
     */
    var uvMapper: AtlasUvMapper? = null

    /** [textured]: the line is not drawn until its texture region ([uvMapper]) is set. */
    constructor(textured: Boolean) : this() {
        this.textured = textured
    }

    /** uv of a drawn point at point index position [at] (i + t along the curve). */
    private fun ropeUv(at: Float): FloatArray {
        val mapper = uvMapper ?: return floatArrayOf(0f, 0f)
        val u = if (points.size > 1) at / (points.size - 1) else 0f
        val uv = mapper.mapUv(Vec2(u, 0.5f)) ?: return floatArrayOf(0f, 0f)
        return floatArrayOf(uv.getX(), uv.getY())
    }
}
