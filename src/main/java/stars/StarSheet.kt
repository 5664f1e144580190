/*
 * Renders the static background stars as one textured mesh of quads that a shader makes blink.
 * StarSheetBase tracks the grid size and how far down it has been filled. Each validation runs
 * buildStars, which fills only the rows not yet covered and appends new quads to the existing
 * vertex and index arrays. doRender binds the texture and shader, passes the wrapped clock time
 * and alpha as uniforms, and draws the whole mesh. Visibility changes and doInit invalidate the
 * sheet, so stars are built lazily once it is enabled and visible.
 */
package stars

import android.opengl.GLES20
import runtime.Clock
import debug.DebugFlags
import device.DeviceInfo
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.lib.mp.pixi.MpTexture
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.random.Random

class StarSheet(texture: MpTexture) : StarSheetBase(texture) {
    private var starScale = 1f
    private var hasGeometry = false
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private val batch = Mesh()
    private var sheetVisible = false

    init {
        // Scales stars with screen density. Star count is divided by the square of this value, so
        // a dpi of 280 gives 0.5 and four times as many stars.
        starScale = DeviceInfo.dpi() / 560f

        val glUtils = GlUtils.instance
        // These attributes total 2+2+1+1+1 = 7 floats, matching the 7 floats per vertex written in
        // buildStars. Their order must match as well.
        batch.attributes.add(Pair(2, glUtils.floatType)) // position
        batch.attributes.add(Pair(2, glUtils.floatType)) // uv
        batch.attributes.add(Pair(1, glUtils.floatType)) // blink offset
        batch.attributes.add(Pair(1, glUtils.floatType)) // blink period
        batch.attributes.add(Pair(1, glUtils.floatType)) // alpha
        // The visibility is cached so that setVisible can detect a real change.
        sheetVisible = super.isVisible()
    }

    private fun loadShader() {
        shader = renderer.shaderManager.load(renderer, "shaders/star_sheet.glsl", emptySet())
    }

    private fun buildStars()  {
        if (gridWidth == 0) return
        // Only the rows from offset down to gridHeight are new. A shrunken grid makes this zero or
        // negative, and the area check then skips the build.
        val height = gridHeight - offset
        val area = gridWidth * height
        if (area <= 0) return
        // Example: a 1000×500 strip gives area 500000 and n = 1000. With starScale 0.5 this
        // becomes ceil(1000 / 0.25) = 4000 quads, unless the vertex cap is lower.
        val n = area * 0.002 * speed
        // Capped so the total stays within the 65536 vertices that unsigned short indices reach.
        val count = min(ceil(n / (starScale * starScale)).toInt(), (65536 - (vertices?.size ?: 0) / 7) / 4)
        // count is 0 once the cap has been used up, so no more stars are added.
        if (count == 0) return
        var k = 0
        val newVertices = FloatArray(4 * 7 * count)
        for (i in 0 until count) {
            val r = Random
            // x is a whole column in [0, gridWidth). y lies in [−offset − height + 1, −offset], so
            // each new strip extends on the negative-y side of the previous one.
            val x = floor(r.nextFloat() * gridWidth).toInt().toFloat()
            val y = (-offset - floor(r.nextFloat() * height).toInt()).toFloat()
            val r1 = r.nextFloat()
            val periodRandom = r.nextFloat()
            // Periods are whole milliseconds from 15000 to just under 30000. The blink offset is a
            // random fraction of that period.
            val period = (1000f * (r1 * 15f + 15f)).toInt().toFloat()
            val blinkPeriod = periodRandom * period
            // Star sizes fall in [0.5, 1.49).
            val size = r.nextFloat() * 0.99f + 0.5f
            // periodRandom is reused here. The 5% of stars whose blink offset falls in the last 5%
            // of their period get full alpha, and the rest get 0.3–1.0.
            val alpha = if (periodRandom < 0.95f) 0.7f * r.nextFloat() + 0.3f else 1f

            // uv (0, 0)
            newVertices[k++] = x
            newVertices[k++] = y
            newVertices[k++] = 0f
            newVertices[k++] = 0f
            newVertices[k++] = blinkPeriod
            newVertices[k++] = period
            newVertices[k++] = alpha
            // uv (1, 0)
            newVertices[k++] = x + size
            newVertices[k++] = y
            newVertices[k++] = 1f
            newVertices[k++] = 0f
            newVertices[k++] = blinkPeriod
            newVertices[k++] = period
            newVertices[k++] = alpha
            // uv (0, 1)
            newVertices[k++] = x
            newVertices[k++] = y + size
            newVertices[k++] = 0f
            newVertices[k++] = 1f
            newVertices[k++] = blinkPeriod
            newVertices[k++] = period
            newVertices[k++] = alpha
            // uv (1, 1)
            newVertices[k++] = x + size
            newVertices[k++] = y + size
            newVertices[k++] = 1f
            newVertices[k++] = 1f
            newVertices[k++] = blinkPeriod
            newVertices[k++] = period
            newVertices[k++] = alpha
        }

        val newIndices = ShortArray(6 * count)
        var l = 0
        // New indices continue after the vertices already stored, since the new quads are appended
        // to the existing arrays; indices are shorts read as unsigned, so the total vertex count
        // must stay within 65536.
        var vtxIndex: Short = vertices?.let { (it.size / 7).toShort() } ?: 0
        for (nStar in 0 until count) {
            // Each quad is drawn as two triangles: (0,1,2) and (1,3,2) relative to its first
            // vertex.
            newIndices[l] = vtxIndex
            newIndices[l + 1] = (vtxIndex + 1).toShort()
            newIndices[l + 2] = (vtxIndex + 2).toShort()
            newIndices[l + 3] = (vtxIndex + 1).toShort()
            newIndices[l + 4] = (vtxIndex + 3).toShort()
            newIndices[l + 5] = (vtxIndex + 2).toShort()
            l += 6
            vtxIndex = (vtxIndex + 4).toShort()
        }

        // Joining arrays creates new ones holding old and new data. Advancing offset ensures the
        // next build only covers rows added later.
        vertices = if (vertices != null) vertices!! + newVertices else newVertices
        indices = if (indices != null) indices!! + newIndices else newIndices
        offset += height
        hasGeometry = true
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            // The GL mesh is released only when GL has been initialized. Cancelling the validator
            // prevents a pending doValidate from running after disposal.
            batch.release()
        }
        validator.cancel()
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        // With no vertices there is nothing to draw. indices is always assigned together with
        // vertices.
        val vertexData: FloatArray = vertices ?: return
        val indexData: ShortArray = indices ?: error("Required value was null.")
        if (!texture.isCreated()) return
        texture.bindToUnit(0)
        val shader = this.shader ?: error("Required value was null.")
        shader.bind()

        shader.setMatrix4("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        val srcFactor = 770
        val dstFactor = 771
        GLES20.glBlendFunc(srcFactor, dstFactor)
        // Time is in milliseconds, scaled for debugging and wrapped at one hour. The value stays
        // below 2^24, so a float still holds every millisecond exactly.
        val time = (Clock.now().toDouble() / DebugFlags.timeScale).toLong() % 3600000
        shader.setFloat("uTime", time.toFloat())
        shader.setFloat("uBlinkPeriod", 1000f)
        shader.setFloat("uAlpha", alpha)
        batch.draw(vertexData, indexData, 4)
    }

    override fun isVisible(): Boolean = sheetVisible

    companion object {
    }

    override fun clearGeometry() {
        vertices = null
        indices = null
    }

    override fun doValidate() {
        // If the sheet is disabled or hidden, the build waits until a later invalidate finds it
        // enabled and visible.
        if (isEnabled && isVisible()) {
            buildStars()
        }
    }

    override fun setVisible(value: Boolean) {
        super.setVisible(value)
        // The parent is always updated. Only a real change invalidates, so becoming visible
        // triggers any pending build.
        if (sheetVisible == value) return
        sheetVisible = value
        invalidate()
    }
}
