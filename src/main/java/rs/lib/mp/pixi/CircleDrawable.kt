/*
 * Draws a filled circle or ring as one screen-aligned quad, and a circle shader produces the round
 * shape. Setting radius, strokeWidth or innerRadius keeps ringWidth equal to radius minus
 * innerRadius. A radius change re-uploads the quad once GL is initialized. doInit obtains the
 * shader and uploads the vertices and indices, and doRender then passes color, center, radius and
 * ring width as two vec4 uniforms.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.Shader2
import app.render.gl.GlUtils
import app.render.gl.Mesh
import graphics.math.HalfFloat

class CircleDrawable : GlRenderable() {
    var radius: Float = 0f
        set(value) {
            // An equal value returns early, so nothing is recomputed or re-uploaded.
            if (field == value) return
            field = value
            // With strokeWidth set, the inner edge follows the radius: radius 10 and strokeWidth 2
            // give innerRadius 8 and ringWidth 2.
            if (!strokeWidth.isNaN()) {
                innerRadius = value - strokeWidth
            }
            // This is still needed when innerRadius does not change or is NaN, because ringWidth
            // also depends on radius.
            updateRingWidth()
            // Before doInit the mesh has no GL buffers, and doInit uploads the current radius at
            // that point.
            if (isGlInitialized() == true) {
                updateVertices()
            }
        }

    /**
     * Ring thickness; while set (not NaN) the inner radius follows the radius, radius - strokeWidth.
     */
    var strokeWidth: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            // A NaN stroke leaves innerRadius as it was, while the innerRadius setter recomputes
            // ringWidth.
            if (!value.isNaN()) {
                innerRadius = radius - value
            }
        }

    private var ringWidth = 0f
    var innerRadius: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateRingWidth()
        }

    private val quadVertices = ShortArray(8)
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
    private val geometry: Mesh = Mesh()

    init {
        setColor(0xFFFFFF)
        geometry.attributes.add(Pair(2, GlUtils.halfFloatType))
    }

    private fun updateRingWidth() {
        // A NaN innerRadius gives a ringWidth of 0.
        ringWidth = if (!innerRadius.isNaN()) (radius - innerRadius) else 0f
    }

    /**
     * Writes the quad corners (-r,-r), (r,-r), (r,r) and (-r,r) as half floats, in the order that
     * indices 0,1,2 and 0,2,3 split into two triangles.
     */
    private fun updateVertices() {
        val vRight: Short = HalfFloat.toHalf(radius)
        val vLeft: Short = HalfFloat.toHalf(-radius)
        val vertices: ShortArray = quadVertices
        vertices[0] = vLeft
        vertices[1] = vLeft
        vertices[2] = vRight
        vertices[3] = vLeft
        vertices[4] = vRight
        vertices[5] = vRight
        vertices[6] = vLeft
        vertices[7] = vRight
        geometry.uploadVertices(vertices)
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            geometry.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.displayList.obtain(renderer, "shaders/circle.glsl")
        updateVertices()
        geometry.uploadIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        val clip = requireStage().height

        val shader: Shader2 = requireShader()
        shader.bind()
        shader.setMatrix4At(0, transform, 1)
        val glUtils = GlUtils
        GLES20.glEnable(GLES20.GL_BLEND)
        // The source color is multiplied by alpha below, which matches this premultiplied blend.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val colorTransform: FloatArray = requestColorTransform()

        val worldXForm = getWorldTransform()
        val x = worldXForm[2]
        // The vertical position is flipped against the stage height: a height of 800 and a world y
        // of 100 give 700.
        val y: Float = clip - worldXForm[5]
        // Only the first matrix entry is read, and it scales both the radius and the ring width.
        val scale: Float = worldXForm[0]

        val color = FloatArray(8)
        // RGB comes from colorTransform entries 4 to 6, premultiplied by worldAlpha.
        color[0] = colorTransform[4] * worldAlpha
        color[1] = colorTransform[5] * worldAlpha
        color[2] = colorTransform[6] * worldAlpha
        color[3] = worldAlpha

        // Position & size
        color[4] = x
        color[5] = y
        color[6] = radius * scale
        color[7] = ringWidth * scale

        // The eight floats go to uniform slot 2 as two vec4 values.
        shader.setVector4At(2, color, 2)

        geometry.draw(null, null, 4)
    }

    companion object {
    }
}
