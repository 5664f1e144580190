/*
 * Renders a rainbow band as a ring segment. rebuildVertices turns radius, width and angle range
 * into inner and outer vertex pairs, each vertex holding four floats: x, y, a 0/1 coordinate
 * across the band, and an end fade. doRender draws that array twice with different blend modes.
 * Each setter rebuilds the array only when its value actually changes. doInit loads the shader and
 * builds the first array, which doRender relies on.
 */
package app.sky.rainbow

import android.opengl.GLES20
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class RainbowArc(private val texture: MpTexture) : GlRenderable() {
    /**
     * Centre line of the band; the inner and outer edges lie arcWidth / 2 on either side of it.
     */
    private var radius = 300f
    private var arcWidth = 150f
    /**
     * Angles are in radians, and the default range runs from -PI to 0.
     */
    private var startAngle = -PI.toFloat()
    private var endAngle = 0f
    /**
     * Angular distance from each end over which the fade value ramps from 0 to 1.
     */
    private var fadeAngle = 0.17453294f
    private val mesh = Mesh()
    private lateinit var vertices: FloatArray

    init {
        // One attribute of four floats per vertex, which matches the four floats written per
        // vertex in rebuildVertices.
        mesh.attributes.add(4 to GlUtils.getFloatType())
    }

    private fun loadShader() {
        shader = renderer.shaderManager.getShader(renderer, "shaders/rainbow.glsl", emptySet())
    }

    fun setAngleRange(start: Float, end: Float) {
        if (startAngle == start && endAngle == end) return
        startAngle = start
        endAngle = end
        rebuildVertices()
    }

    fun setRadius(value: Float) {
        if (radius == value) return
        radius = value
        rebuildVertices()
    }

    override fun setWidth(value: Float) {
        if (arcWidth == value) return
        arcWidth = value
        rebuildVertices()
    }

    // Two vertices per step (inner and outer edge); the last value fades the arc near its ends
    private fun rebuildVertices() {
        // For example, radius 300 and width 150 give edges at 225 and 375.
        val innerRadius = radius - arcWidth * 0.5f
        val outerRadius = radius + arcWidth * 0.5f
        val step = 0.08726647f
        // A range of 0.5 gives ceil(0.5 / 0.08726647) = ceil(5.73) = 6, plus 1, so 7 pairs and 56
        // floats. The min on the last line of the loop clamps the final angles to endAngle.
        val count = ceil((endAngle - startAngle) / step).toInt() + 1
        vertices = FloatArray(count * 8)
        var index = 0
        var angle = startAngle
        repeat(count) {
            val cosValue = cos(angle)
            val sinValue = sin(angle)
            // For example, an angle 0.0873 past startAngle gives a fade of 0.0873 / 0.1745 = 0.5.
            // A zero fadeAngle skips the ratios, which would otherwise divide by zero.
            val fade = (if (fadeAngle != 0f) {
                min(
                    if (angle - startAngle <= fadeAngle) (angle - startAngle) / fadeAngle else 1f,
                    if (endAngle - angle <= fadeAngle) (endAngle - angle) / fadeAngle else 1f
                )
            } else {
                1f
            })
            vertices[index++] = innerRadius * cosValue
            vertices[index++] = innerRadius * sinValue
            // The third float is 0 on the inner edge and 1 on the outer edge, giving a coordinate
            // across the band.
            vertices[index++] = 0f
            vertices[index++] = fade
            vertices[index++] = outerRadius * cosValue
            vertices[index++] = outerRadius * sinValue
            vertices[index++] = 1f
            vertices[index++] = fade
            angle = min(angle + step, endAngle)
        }
    }

    override fun doDispose() {
        // The mesh is released only if GL was set up for it.
        if (isGlInitialized) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        rebuildVertices()
    }

    override fun doRender(transform: FloatArray) {
        // Nothing is drawn until the texture exists.
        if (!texture.isCreated()) return
        texture.bindToUnit(0)
        val shader = checkNotNull(shader)
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        val gl = GlUtils
        GLES20.glEnable(GLES20.GL_BLEND)
        shader.setVector4Array("uColor", floatArrayOf(1f, 1f, 1f, 0.4f * alpha), 1)
        // The first pass blends as source times destination, so the band scales the colours
        // already drawn. The second pass adds the source on top. Both passes scale uColor's alpha
        // by the node alpha, and size / 4 is the vertex count because each vertex has four floats.
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO)
        mesh.draw(vertices, vertices.size / 4)
        shader.setVector4Array("uColor", floatArrayOf(0f, 0f, 0f, 0.5f * alpha), 1)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE)
        mesh.draw(vertices, vertices.size / 4)
    }

    companion object
}
