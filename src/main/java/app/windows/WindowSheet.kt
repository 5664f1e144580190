/*
 * Holds a building's window quads in one vertex and index buffer pair and draws them with one
 * shader, which decides which rooms are lit. Callers set roomCount and add windows, whose quads
 * carry roomCount as their room index, then call rebuild(). rebuild() replaces the room indices
 * with a random permutation and publishes the buffers for drawing. Rendering passes roomCount,
 * litRoomCount - 1 and roomIndexOffset as uniforms together with a color transform, so the lit
 * subset is picked on the GPU. Nothing draws until rebuild() has run and litRoomCount is positive.
 */
package app.windows

import android.opengl.GLES20
import color.ColorTransforms
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.lib.mp.pixi.GlRenderable
import kotlin.math.floor
import kotlin.random.Random

class WindowSheet(val roomCapacity: Int) : GlRenderable() {
    /**
     * Point at the same arrays as vertexBuffer and indexBuffer once commitBuffers runs; doRender
     * checks ready before reading them.
     */
    private lateinit var vertexData: FloatArray
    private lateinit var indexData: ShortArray
    private var quadCount: Short = 0
    var litRoomCount = 0
    var roomIndexOffset = 0
    @JvmField
    var roomCount = 0
    private var ready = false
    private var needsUpdate = false
    /**
     * 28 floats and 6 indices per quad, so at most roomCapacity windows fit.
     */
    private var vertexBuffer = FloatArray(roomCapacity * 28)
    private var indexBuffer = ShortArray(roomCapacity * 6)
    private val mesh: Mesh = Mesh()
    private val windowColorTransform: FloatArray = ColorTransforms.create()

    init {
        val format = GlUtils.instance
        // Attribute sizes 2, 4 and 1 match the position, RGBA color and room index in each 7-float
        // vertex.
        mesh.attributes.add(Pair(2, format.getFloatType()))
        mesh.attributes.add(Pair(4, format.getFloatType()))
        mesh.attributes.add(Pair(1, format.getFloatType()))
    }

    private fun loadShader() {
        val shaderSrc = "shaders/building_window_sheet.glsl"
        this.shader = renderer.shaderManager.getShader(renderer, shaderSrc, emptySet())
    }

    // Shuffles room indices so that rooms light up in random order.
    private fun assignRoomIndices() {
        val total = roomCount
        val indices = IntArray(total)
        for (i in 0 until total) {
            indices[i] = i
        }
        var assigned = 0
        var quadIndex = 0
        while (assigned < total) {
            val rnd = Random.nextFloat()
            val remaining = total - assigned
            // Draws without replacement: the last remaining index moves into the picked slot.
            // Example: total 3 and rnd 0.7 give floor(2.1) = 2, so room 2 is selected first.
            val pickFloat = floor(rnd * remaining)
            val pick = pickFloat.toInt()
            val selected = indices[pick]
            indices[pick] = indices[remaining - 1]
            val maxQuad = (vertexBuffer.size / 28) - 1
            // Relabels consecutive quads whose room index equals assigned, which assumes quads
            // were added in ascending room order. quadIndex never moves back, so relabeled quads
            // are not checked again.
            while (true) {
                val baseIndex = quadIndex * 28
                if (vertexBuffer[baseIndex + 6].toInt() == assigned) {
                    vertexBuffer[baseIndex + 6] = selected.toFloat()
                    vertexBuffer[baseIndex + 13] = selected.toFloat()
                    vertexBuffer[baseIndex + 20] = selected.toFloat()
                    vertexBuffer[baseIndex + 27] = selected.toFloat()
                    quadIndex++
                    if (quadIndex > maxQuad) {
                        break
                    }
                } else {
                    break
                }
            }
            assigned++
        }
    }

    private fun commitBuffers() {
        // needsUpdate is set only by rebuild(), so the call from doInit publishes nothing until
        // rebuild() has run.
        if (!needsUpdate) return
        needsUpdate = false
        ready = true
        vertexData = vertexBuffer
        indexData = indexBuffer
    }

    protected override fun doDispose() {
        if (isGlInitialized()) {
            mesh.release()
        }
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        commitBuffers()
    }

    protected override fun doRender(transform: FloatArray) {
        if (!ready) return
        if (litRoomCount == 0) return
        val activeShader = requireShader()
        activeShader.bind()
        activeShader.setMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(3042)
        GLES20.glBlendFunc(770, 771)
        activeShader.setFloat("uRoomCount", roomCount.toFloat())
        // Highest lit room index; rooms are compared against it together with the offset.
        activeShader.setFloat("uMaxLitRoomIndex", (litRoomCount - 1).toFloat())
        activeShader.setFloat("uRoomIndexOffset", roomIndexOffset.toFloat())
        // The first four transform floats are passed as the multiplier, the next four as the
        // additive term.
        activeShader.setVector4Array(
            "uCtMultiply",
            floatArrayOf(
                windowColorTransform[0],
                windowColorTransform[1],
                windowColorTransform[2],
                windowColorTransform[3]
            ),
            1
        )
        activeShader.setVector4Array(
            "uCtAdd",
            floatArrayOf(
                windowColorTransform[4],
                windowColorTransform[5],
                windowColorTransform[6],
                windowColorTransform[7]
            ),
            1
        )
        mesh.draw(vertexData, indexData, 4)
    }

    // Each window is a quad of 4 vertices, 7 floats per vertex: x, y, r, g, b, a, room index.
    fun addWindow(color: Int, x: Float, y: Float, width: Float, height: Float): Unit {
        // roomCount is not changed here, so all windows added before the caller changes it share
        // one room index.
        val roomIndexValue = roomCount.toFloat()
        val r = ((color shr 16) and 0xFF) / 255.0f
        val g = ((color shr 8) and 0xFF) / 255.0f
        val b = (color and 0xFF) / 255.0f
        val a = 1.0f
        // Float offset of this quad: 28 floats per quad.
        val offset = floor((quadCount * 28).toDouble()).toInt()
        val x2 = x + width
        val y2 = y + height
        vertexBuffer[offset] = x
        vertexBuffer[offset + 1] = y
        vertexBuffer[offset + 2] = r
        vertexBuffer[offset + 3] = g
        vertexBuffer[offset + 4] = b
        vertexBuffer[offset + 5] = a
        vertexBuffer[offset + 6] = roomIndexValue
        vertexBuffer[offset + 7] = x2
        vertexBuffer[offset + 8] = y
        vertexBuffer[offset + 9] = r
        vertexBuffer[offset + 10] = g
        vertexBuffer[offset + 11] = b
        vertexBuffer[offset + 12] = a
        vertexBuffer[offset + 13] = roomIndexValue
        vertexBuffer[offset + 14] = x
        vertexBuffer[offset + 15] = y2
        vertexBuffer[offset + 16] = r
        vertexBuffer[offset + 17] = g
        vertexBuffer[offset + 18] = b
        vertexBuffer[offset + 19] = a
        vertexBuffer[offset + 20] = roomIndexValue
        vertexBuffer[offset + 21] = x2
        vertexBuffer[offset + 22] = y2
        vertexBuffer[offset + 23] = r
        vertexBuffer[offset + 24] = g
        vertexBuffer[offset + 25] = b
        vertexBuffer[offset + 26] = a
        vertexBuffer[offset + 27] = roomIndexValue
        val base = (quadCount * 4).toShort()
        val indexBase = (quadCount * 6)
        // Two triangles, (0,1,2) and (1,3,2), over corners (x,y), (x2,y), (x,y2), (x2,y2).
        indexBuffer[indexBase] = base
        indexBuffer[indexBase + 1] = (base + 1).toShort()
        indexBuffer[indexBase + 2] = (base + 2).toShort()
        indexBuffer[indexBase + 3] = (base + 1).toShort()
        indexBuffer[indexBase + 4] = (base + 3).toShort()
        indexBuffer[indexBase + 5] = (base + 2).toShort()
        quadCount = (quadCount + 1).toShort()
    }

    fun rebuild() {
        // Room indices are shuffled before the buffers are published for drawing.
        assignRoomIndices()
        needsUpdate = true
        commitBuffers()
    }

    fun setColorTransform2(v: FloatArray) {
        // Copies each element of v in place, so windowColorTransform must be at least as long as
        // v.
        for (i in v.indices) {
            windowColorTransform[i] = v[i]
        }
    }

    override fun toString(): String {
        return super.toString() + ", name=" + getName()
    }

    companion object
}
