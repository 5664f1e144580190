/*
 * Renders snow as textured quads drawn by one shader. A background job fills seven-float vertices
 * and a quad index buffer, and each frame the sheet is rotated by a wind angle and the shader gets
 * an elapsed-time phase and a particle color. redraw clears the geometry, and it is rebuilt only
 * while the sheet is enabled and visible. Visibility is tracked here, and becoming visible goes
 * through notifyChanged.
 */
package app.weather.precip

import android.opengl.GLES20
import device.DeviceInfo
import random.RandomSource
import app.render.gl.GlUtils
import app.render.gl.Mesh
import runtime.Clock
import debug.DebugFlags
import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.MpTexture
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class SnowSheet(texture: MpTexture) : ParticleSheet(texture) {
    private var lastFrameTime = 0L
    private var elapsedMs = 0L
    private var phaseOffset = 0f
    private var lastSpeed = 0f
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var sizeFactor = 1f
    private var dpiScale = 1f
    private val batch = Mesh()
    /**
     * Keeps its own copy of visibility so setVisible can ignore repeated values.
     */
    private var shown = super.isVisible

    private val rebuildTask =
        ThreadBoundJob({
            if (isEnabled && isVisible) {
                buildGeometry()
            }
        }, "SnowSheet")

    init {
        // The frame clock starts at construction, so the first rendered frame measures from here.
        lastFrameTime = (Clock.now().toDouble() / DebugFlags.timeDivisor).toLong()
        dpiScale = DeviceInfo.getDpi() / 160f

        val glUtils = GlUtils
        // Seven floats per vertex: two groups of 2, then one group of 3, matching the stride of 7
        // in buildGeometry.
        batch.attributes.add(Pair(2, glUtils.floatType))
        batch.attributes.add(Pair(2, glUtils.floatType))
        // time, speed, fall distance
        batch.attributes.add(Pair(3, glUtils.floatType))
    }

    private fun loadShader() {
        shader = renderer.shaderManager.getShader(renderer, "shaders/snow_sheet.glsl", emptySet())
    }

    private fun buildGeometry() {
        val screenDiagonal = diagonal
        if (screenDiagonal == 0) return
        if (vertices != null && indices != null) return
        val myWidth = screenDiagonal.toFloat()
        val height = screenDiagonal.toFloat()
        // Density is 0.005 per square pixel, scaled by the sheet's scale (the snow's density) and
        // divided by the dpi scale squared. A 2202 diagonal at dpi scale 3 and density 1 gives
        // about 2694 flakes.
        // Four vertices per flake must stay within the short index range, as in the rain sheet.
        val num = minOf(ceil(myWidth * height * 0.005 * scale / (dpiScale * dpiScale)).toInt(), 65536 / 4)
        val v = FloatArray(num * 7 * 4)
        var k = 0
        val windowM = myWidth
        val windowZ = 0f
        val windowN = height
        for (i in 0 until num ) {
            val delta = RandomSource.getFloat()
            val steps = 16
            // Snaps delta to one of 16 steps, so fy1 to fy2 spans one sixteenth: delta 0.53 gives
            // 8/16, so the range is 0.5 to 0.5625.
            val step = floor((delta * steps).toDouble()).toFloat() / steps
            val fy1 = windowZ + step
            val fy2 = windowZ + step + 1 / steps.toFloat()
            // scale starts at
            val start = 2f
            // ends at
            val end = 8f
            // Size grows with delta: at dpiScale 3 and sizeFactor 1, delta 0 gives 2 + 6*0.25*3 =
            // 6.5, and delta 1 gives 2 + 6*3 = 20.
            val size =
                start + (ceil(end) - start) * (0.75f * delta + 0.25f) * dpiScale * sizeFactor
            val fy = windowM + size
            // A higher delta gives a smaller grav and so a larger speed, which means bigger flakes
            // fall faster.
            val grav = 1000 * fy / (0.1f + 0.7f * delta)
            val speed = 1f / grav
            val time = RandomSource.getFloat()
            val fx = RandomSource.getFloat() * myWidth - myWidth / 2f

            // Corners are written in the same order as the rain quads: the first pair at y 0 with
            // the fourth float 0, and the second pair at y size with the fourth float 1.
            v[k] = fx
            v[k + 1] = windowZ + 0f
            v[k + 2] = fy1
            v[k + 3] = windowZ + 0f
            v[k + 4] = time
            v[k + 5] = speed
            v[k + 6] = windowN + size
            k += 7

            v[k] = fx + size
            v[k + 1] = windowZ + 0f
            v[k + 2] = fy2
            v[k + 3] = windowZ + 0f
            v[k + 4] = time
            v[k + 5] = speed
            v[k + 6] = windowN + size
            k += 7

            v[k] = fx
            v[k + 1] = windowZ + size
            v[k + 2] = fy1
            v[k + 3] = windowZ + 1f
            v[k + 4] = time
            v[k + 5] = speed
            v[k + 6] = windowN + size
            k += 7

            v[k] = fx + size
            v[k + 1] = windowZ + size
            v[k + 2] = fy2
            v[k + 3] = windowZ + 1f
            v[k + 4] = time
            v[k + 5] = speed
            v[k + 6] = windowN + size
            k += 7
        }

        val inds = ShortArray(num * 6)
        var cursor = 0
        var free = 0
        // Same two-triangle quad pattern as the rain sheet.
        for (i in 0 until num ) {
            inds[cursor] = free.toShort()
            inds[cursor + 1] = (free + 1).toShort()
            inds[cursor + 2] = (free + 2).toShort()
            inds[cursor + 3] = (free + 1).toShort()
            inds[cursor + 4] = (free + 3).toShort()
            inds[cursor + 5] = (free + 2).toShort()
            cursor += 6
            free += 4
        }
        indices = inds
        vertices = v
    }

    override fun doDispose() {
        if (isGlInitialized()) batch.dispose()
        isEnabled = false
        rebuildTask.cancel()
        rebuildTask.flush()
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        notifyChanged()
    }

    override fun doRender(transform: FloatArray) {
        val vertices = vertices
        val indices = indices
        if (vertices == null || indices == null) return
        if (!texture.isCreated) return
        texture.bindToUnit(0)
        val shader = checkNotNull(this.shader)
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val speedFactor = 40
        val movementX = windSpeed * speedFactor * dpiScale
        val movementY = 28 * 4 * dpiScale
        // Unlike the rain sheet, speed is not divided by 3: with no wind and dpiScale 3 it is
        // 28*4*3 = 336.
        val newSpeed = sqrt((movementX * movementX + movementY * movementY).toDouble()).toFloat()

        val rai_angle = atan2((-movementX).toDouble(), movementY.toDouble()).toFloat()
        rotation = rai_angle

        // time management
        var currentTime = (Clock.now().toDouble() / DebugFlags.timeDivisor).toLong()
        // While paused the clock is held at the last frame, so delta is 0 and the snow freezes.
        if (!isPlay) currentTime = lastFrameTime

        val deltaMs = (currentTime - lastFrameTime).toInt()
        lastFrameTime = currentTime
        elapsedMs += deltaMs

        // The offset keeps elapsed * speed - offset continuous across speed changes, as in the
        // rain sheet.
        if (lastSpeed != newSpeed) {
            val change = newSpeed - lastSpeed
            lastSpeed = newSpeed
            phaseOffset += elapsedMs * change
        }
        shader.setFloat("uConstant", elapsedMs * newSpeed - phaseOffset)
        shader.setVector4Array("uColor", floatArrayOf(particleColor[0], particleColor[1], particleColor[2], particleColor[3]), 1)

        batch.draw(vertices, indices, GLES20.GL_TRIANGLES)
    }

    /**
     * The shown check keeps repeated calls from reaching the base class and from triggering extra
     * rebuilds.
     */
    override fun setVisible(value: Boolean) {
        if (shown == value) return
        shown = value
        super.setVisible(value)
        // Becoming visible rebuilds through notifyChanged.
        if (value) notifyChanged()
    }

    /**
     * With both buffers cleared, doRender draws nothing until the job rebuilds them.
     */
    override fun redraw() {
        vertices = null
        indices = null
        rebuildTask.resume()
    }
}
