/*
 * Draws a field of small textured wave quads with one shader. Changing a property drops the cached
 * vertex and index arrays and schedules a thread-bound job, which rebuilds them only while the
 * sheet is enabled and visible. Rendering draws whatever arrays are cached and feeds the shader a
 * time value that freezes while liveTime is false. The color comes from the position transform,
 * which updateColor reduces to an RGB value. Disabling frees the arrays, and enabling or showing
 * the sheet schedules a rebuild.
 */
package app.water

import android.opengl.GLES20
import runtime.Clock
import debug.DebugFlags
import color.ColorTransforms
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.core.severe
import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

class WaveSheet(texture: MpTexture) : GlRenderable() {
    /**
     * When false, rendering reuses the last time value, so the waves hold still.
     */
    var liveTime: Boolean = false
    var periodMs: Long = 1000L
    var waveShiftXDiameter: Float = 120f

    private var position: FloatArray = ColorTransforms.create()
    /**
     * updateColor writes only the first three entries, so alpha stays 1.
     */
    private val waveColor: FloatArray = floatArrayOf(1f, 1f, 1f, 1f)
    private var vertexBuffer: FloatArray? = null
    private var cachedVertices: FloatArray? = null
    private var indices: ShortArray? = null

    private var frameWidthPx: Float = 0f
    private var frameHeightPx: Float = 0f

    private var dirtyGeometry = false
    private var dirtyAmplitude = false

    private var initialized = false

    private val mesh = Mesh()
    private val texture: MpTexture
    private val validator: ThreadBoundJob

    private var sheetWidth = 100f;
    private var topOffset = 0f;
    private var scaledTop = sheetWidth;
    private var length = 100f;
    private var yMax = 0f;
    private var waveScale = 1f;
    private var amplitude = 1f;
    private var waveHeight = 80f;
    private var depth = 50f;
    private var frequency = 0.001f;

    /**
     * Time is read in clock milliseconds divided by the debug time scale, the same way doRender
     * reads it.
     */
    private var lastTime: Long = (Clock.now() / DebugFlags.timeScale).toLong()
    private var timeScale = 1f;

    init {
        // markDirty and setAmplitude schedule this job, and disposal cancels it.
        validator = ThreadBoundJob(this::validate, "WaveSheet")
        val size = 2
        // The three attributes, two floats, two floats and one float, give a stride of five
        // floats: position, UV and period.
        mesh.attributes.add(Pair(size, GlUtils.floatType))
        mesh.attributes.add(Pair(size, GlUtils.floatType))
        mesh.attributes.add(Pair(1, GlUtils.floatType))
        waveScale = 1f;
        waveHeight = 80f;
        depth = 50f;
        length = 100f;
        frequency = 0.001f;
        this.texture = texture
    }

    private fun rebuildGeometry() {
        // Rebuild geometry using current properties
        scaledTop = sheetWidth * (depth + topOffset) / depth;
        yMax = sheetWidth * (depth + length) / depth;

        val wLength = length - topOffset;
        val yMean = (yMax - scaledTop) / 2f;
        // With the defaults, wLength is 100, yMean is 100 and yDensity is 1.
        val yDensity = yMean / wLength;

        // The quad count scales with band height, depth span and frequency. With the defaults it
        // is 200 * 100 * 0.001 = 20.
        val n: Int = ((yMax - scaledTop) * wLength * frequency).roundToInt()
        if (n == 0) {
            // The arrays are left unchanged here. After markDirty they are null, so nothing draws.
            severe("WaveSheet, n=0")
        } else {
            // Compute frame dimensions in UV space
            val sw = 40f
            // Each frame is 40 by 8 pixels, and uWidth and uHeight express that size in texture
            // coordinates.
            val sh = 8f
            val texW = texture.width
            val texH = texture.height
            val uWidth: Float = sw / texW
            val uHeight: Float = sh / texH
            frameWidthPx = sw
            frameHeightPx = sh

            // Interleaved vertices: pos(x, y), uv(u, v), period(ms)
            val verticesSize = n * 4 * 5
            val vertices = FloatArray(verticesSize)
            var verticeIndex = 0

            // With topOffset 0 the ratio is 1, so half is 0.
            val half = waveHeight * (1 - (depth / (topOffset + depth)))
            for (i in 0 until n) {
                val yRandom = Random.nextFloat() * (scaledTop + yMax) / 2f
                val depthRandom = Random.nextFloat() * wLength
                val wScale: Float
                val wDepth: Float

                // A random point below a line falling from yMean by depthRandom * yDensity is
                // placed far back; otherwise it is placed near the top offset.
                if (yRandom < yMean - depthRandom * yDensity) {
                    wScale = yRandom + scaledTop / 2f
                    wDepth = length - depthRandom
                } else {
                    wScale = yRandom - yMax / 2f
                    wDepth = topOffset + depthRandom
                }
                // The factor shrinks with depth. For example, with depth 50, wDepth 0 gives 1 and
                // wDepth 50 gives 0.5, which gives wPosY -40 and halves the quad size.
                val corr = depth / (wDepth + depth)
                val wPosX = wScale * corr - waveShiftXDiameter / 2f
                val wPosY = -waveHeight * (1 - corr) + half
                val wScaleFinal = amplitude * waveScale * corr
                val wW = frameWidthPx * wScaleFinal
                val wH = frameHeightPx * wScaleFinal

                // PERIOD (ms)
                val randomFrame = Random
                val period = randomFrame.nextFloat() * periodMs * 1000f

                // Vertex 1 (T-L)
                vertices[verticeIndex++] = wPosX
                vertices[verticeIndex++] = wPosY
                vertices[verticeIndex++] = 0f
                vertices[verticeIndex++] = 0f
                vertices[verticeIndex++] = period
                vertices[verticeIndex] = corr

                //vertex 2 (T-R)
                vertices[verticeIndex++] = wPosX + wW
                vertices[verticeIndex++] = wPosY
                vertices[verticeIndex++] = 0f + uWidth
                vertices[verticeIndex++] = 0f
                vertices[verticeIndex++] = period

                //vertex 3 (B-L)
                vertices[verticeIndex++] = wPosX
                vertices[verticeIndex++] = wPosY + wH
                vertices[verticeIndex++] = 0f
                vertices[verticeIndex++] = 0f + uHeight
                vertices[verticeIndex++] = period

                //vertex 4 (B-R)
                vertices[verticeIndex++] = wPosX + wW
                vertices[verticeIndex++] = wPosY + wH
                vertices[verticeIndex++] = 0f + uWidth
                vertices[verticeIndex++] = 0f + uHeight
                vertices[verticeIndex++] = period
            }
            vertexBuffer = vertices

            // Build indices for quads (two triangles)
            val indicesNumber: Int = 6 * n
            val setIndices = ShortArray(indicesNumber)
            var idx = 0
            var base = 0
            for (i in 0 until n) {
                setIndices[idx] = base.toShort()
                setIndices[idx + 1] = (base + 1).toShort()
                setIndices[idx + 2] = (base + 2).toShort()
                setIndices[idx + 3] = (base + 1).toShort()
                setIndices[idx + 4] = (base + 3).toShort()
                setIndices[idx + 5] = (base + 2).toShort()
                idx += 6
                base += 4
            }

            cachedVertices = vertices
            indices = setIndices
        }
    }

    private fun validate() {
        // A skipped rebuild is not lost, because setVisible(true) and setEnabled(true) call
        // markDirty again.
        if (!isEnabled || !isVisible) return
        // Build cached vertices/indices on request while object is visible
        rebuildGeometry()

        dirtyGeometry = false
        dirtyAmplitude = false
    }

    private fun loadShader() {
        shader = renderer.shaderRegistry.getShader(renderer, "shaders/wave_sheet.glsl", emptySet())
    }

    private fun markDirty() {
        dirtyGeometry = true
        cachedVertices = null
        indices = null

        validator.schedule()
    }

    override fun setWidth(w: Float) {
        if (sheetWidth == w) return
        sheetWidth = w
        markDirty()
    }

    fun setTopOffset(w: Float) {
        if (topOffset == w) return
        topOffset = w
        markDirty()
    }

    fun setScale2(w: Float) {
        if (waveScale == w) return
        waveScale = w
        markDirty()
    }

    override fun setEnabled(f: Boolean) {
        // Disabling releases the arrays at once; enabling queues a rebuild.
        if (super.isEnabled == f) return
        super.setEnabled(f)
        if (!f) {
            if (cachedVertices !== null) {
                cachedVertices = null;
            }
            if (indices !== null) {
                indices = null;
            }
            vertexBuffer = null
        } else {
            markDirty()
        }
    }

    override fun setVisible(value: Boolean) {
        if (super.isVisible == value) return
        super.setVisible(value)
        if (value) markDirty()
    }

    fun setAmplitude(value: Float) {
        if (amplitude == value) return
        // Changes under 0.1 are ignored; for example, 1.0 to 1.05 is skipped but 1.0 to 1.2
        // applies. The cached arrays are kept until the rebuild.
        if (abs(amplitude - value) < 0.1f) return

        amplitude = value
        dirtyAmplitude = true
        validator.schedule()
    }

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    fun setLength(w: Float) {
        if (length == w) return
        length = w
        markDirty()
    }

    fun setFrequency(w: Float) {
        if (frequency == w) return
        // Frequency changes under 0.0001 are ignored.
        if (abs(frequency - w) < 0.0001) return
        frequency = w
        markDirty()
    }

    fun setWaveHeight(w: Float) {
        if (waveHeight == w) return
        waveHeight = w
        markDirty()
    }

    fun setDepth(w: Float) {
        if (depth == w) return
        depth = w
        markDirty()
    }

    override fun doDispose() {
        // The mesh is released only if GL was set up; after that, setEnabled(false) drops the
        // arrays and the pending rebuild is cancelled.
        if (this.isGlInitialized()) mesh.release()
        liveTime = false
        setEnabled(false);
        vertexBuffer = null
        validator.cancel()
        super.doDispose()
    }

    override fun doInit() {
        initialized = true;
        loadShader()
        markDirty()
    }

    override fun doRender(matrix: FloatArray) {
        val vertices = this.cachedVertices
        val inds = this.indices

        if (vertices == null || inds == null) return
        // The shader is loaded in doInit, so rendering before init throws here.
        val s = this.shader ?: throw IllegalStateException("Required value was null.")
        if (!texture.isCreated()) return
        this.texture.bindToUnit(0)

        if (!initialized) {
            severe("WaveSheet is not initialized, this.hashCode=${this.hashCode()}")
            return;
        }
        s.bind()
        s.setMatrix4("uMVMatrix", matrix, 1);
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        var time = (Clock.now() / DebugFlags.timeScale).toLong();
        if (!liveTime) time = lastTime;
        lastTime = time;
        // The time wraps every 3600000 milliseconds, and that wrapped value is what the shader
        // receives.
        time = time % 3600000;

        // This uses the same 40-pixel frame width as rebuildGeometry.
        val uWidth: Float = 40f / texture.width

        s.setFloat("uTime", time.toFloat())
        s.setFloat("uFrameWidth", uWidth)
        s.setFloat("uFrameCount", 40f)
        s.setFloat("uPeriodMs", periodMs.toFloat())
        s.setFloat("uWaveShiftXDiameter", waveShiftXDiameter)
        val arr = floatArrayOf(waveColor[0], waveColor[1], waveColor[2], waveColor[3])
        s.setVector4Array("uColor", arr, 1);

        mesh.draw(vertices, inds, 4)
    }

    fun updateColor() {
        val c = this.position2
        val position = FloatArray(4)
        // Each channel is the sum of entries 0 to 2 and entries 4 to 6 of the transform.
        position[0] = c[0] + c[4]
        position[1] = c[1] + c[5]
        position[2] = c[2] + c[6]

        val c0 = this.waveColor;
        c0[0] = position[0]
        c0[1] = position[1]
        c0[2] = position[2]
    }

    companion object

    /**
     * These read-only views let createMoonWaves copy the private parameters.
     */
    val length2: Float get() = this.length
    val position2: FloatArray get() = this.position
    val frequency2: Float get() = this.frequency
    val waveHeight2: Float get() = this.waveHeight
    val depth2: Float get() = this.depth
    val topOffset2: Float get() = this.topOffset
    val scale2: Float get() = this.waveScale

}
