/*
 * Draws an arbitrary polygon of vertices as one GL draw, textured from an atlas and tinted by the
 * color transform. Each render rebuilds an interleaved half-float buffer of 12 shorts per vertex:
 * position, atlas UV, color multiplier and color offset. This layout matches the four attributes
 * added in init. The atlas texture is bound to unit 0 while drawing and is disposed along with
 * this object.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.Shader2
import app.render.gl.GlUtils
import app.render.gl.Mesh
import graphics.math.HalfFloat
import graphics.math.Mat2
import graphics.math.Vec2

class RenderBatch : GlRenderable() {
    /**
     * Maps texCoords to UVs, and with no atlas every vertex gets the UV (0,0).
     */
    var atlas: AtlasUvMapper? = null
    private var vertexData: ShortArray = ShortArray(0)
    private val geometry: Mesh = Mesh()

    companion object RenderBatchCompanion {
    }

    var vertices: Array<Vec2> = emptyArray()
        set(value) {
            field = value
        }
    var texCoords: Array<Vec2> = emptyArray()
        set(value) {
            field = value
        }

    init {
        setColor(0x317EBA)
        val glUtils = GlUtils
        geometry.setDrawMode(6)
        val v = 2
        geometry.attributes.add(Pair(v, GlUtils.halfFloatType))
        geometry.attributes.add(Pair(v, GlUtils.halfFloatType))
        val v1 = 4
        // The two 4-wide attributes carry the color multiplier and the color offset, and all four
        // attributes are half floats.
        geometry.attributes.add(Pair(v1, GlUtils.halfFloatType))
        geometry.attributes.add(Pair(v1, GlUtils.halfFloatType))
    }

    private fun updateBuffers() {
        // At least three vertices are required, and fewer throws.
        if (vertices.size <= 2) {
            throw IllegalStateException("Check failed.".toString())
        }
        // Mismatched texCoords are replaced by zeros, one per vertex.
        if (vertices.size != texCoords.size) {
            texCoords = Array(vertices.size) { Vec2(0.0f, 0.0f) }
        }
        val fs: FloatArray = requestColorTransform()
        // The multiplier's fourth entry folds in this object's alpha.
        var colorMul = Mat2(fs[0], fs[1], fs[2], fs[3] * alpha)
        var colorAdd = Mat2(fs[4], fs[5], fs[6], fs[7])
        // Each vertex takes 12 shorts, so 4 vertices need 48 and vertex 2 starts at index 24.
        val i44: Int = vertices.size * 12
        // The array is reallocated only when the vertex count changes.
        if (vertexData.size != i44) {
            vertexData = ShortArray(i44)
        }
        for (i1 in vertices.indices) {
            var i462 = i1 * 12
            var uv: Vec2
            val atlasV = this.atlas
            if (atlasV != null) {
                // A null mapping also falls back to (0,0).
                uv = atlasV.mapUv(texCoords[i1]) ?: Vec2(0.0f, 0.0f)
            } else {
                uv = Vec2(0.0f, 0.0f)
            }
            vertexData[i462] = HalfFloat.toHalf(vertices[i1].values[0])
            vertexData[i462 + 1] = HalfFloat.toHalf(vertices[i1].values[1])
            vertexData[i462 + 2] = HalfFloat.toHalf(uv.values[0])
            vertexData[i462 + 3] = HalfFloat.toHalf(uv.values[1])
            vertexData[i462 + 4] = HalfFloat.toHalf(colorMul.values[0])
            vertexData[i462 + 5] = HalfFloat.toHalf(colorMul.values[1])
            vertexData[i462 + 6] = HalfFloat.toHalf(colorMul.values[2])
            vertexData[i462 + 7] = HalfFloat.toHalf(colorMul.values[3])
            vertexData[i462 + 8] = HalfFloat.toHalf(colorAdd.values[0])
            vertexData[i462 + 9] = HalfFloat.toHalf(colorAdd.values[1])
            vertexData[i462 + 10] = HalfFloat.toHalf(colorAdd.values[2])
            vertexData[i462 + 11] = HalfFloat.toHalf(colorAdd.values[3])
        }
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            val atlasV = this.atlas
            if (atlasV != null && atlasV.texture != null) {
                // The batch disposes the atlas texture as its own, but only after GL init.
                atlasV.texture!!.dispose()
            }
            geometry.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.displayList.obtain(renderer, "shaders/render_batch.glsl")
        updateBuffers()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized()) {
            return
        }
        // The buffer is rebuilt every frame, so changes to vertices, texCoords, atlas or color
        // show without a separate update call.
        updateBuffers()
        var shader: Shader2 = requireShader()
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        val glUtils = GlUtils
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        if (atlas != null && atlas!!.texture != null) {
            atlas!!.texture!!.bindToUnit(0)
        }
        // The vertex count is the buffer length divided by the 12 shorts per vertex.
        geometry.drawVertices(vertexData, vertexData.size / 12)
    }
}
