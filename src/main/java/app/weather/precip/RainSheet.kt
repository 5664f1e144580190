/*
 * Renders rain as a batch of textured quads drawn by one shader. A background job builds vertex
 * and index buffers sized from the screen diagonal and intensity. Each frame the sheet is rotated
 * by the wind angle and the shader is fed an elapsed-time phase. Geometry is dropped whenever
 * WeatherSheet reports a parameter change and is rebuilt only while the sheet is enabled and
 * visible. Rendering skips frames until both buffers and the texture exist.
 */
package app.weather.precip

import android.opengl.GLES20
import device.DeviceInfo
import app.analytics.Logger
import random.RandomSource
import app.render.gl.GlUtils
import app.render.gl.Mesh
import runtime.Clock
import debug.DebugFlags
import graphics.math.Vec2
import rs.core.thread.ThreadBoundJob
import rs.lib.mp.pixi.MpTexture
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.sqrt

class RainSheet(texture: MpTexture) : WeatherSheet(texture) {
    /**
     * Runs buildGeometry only while the sheet is enabled and visible; it is resumed on show and on
     * each parameter change.
     */
    private val rebuildTask = ThreadBoundJob({
        if (isEnabled && isVisible) {
            buildGeometry()
        }
    }, "RainSheet")
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private val batch = Mesh()
    /**
     * Play time accumulated in scaled milliseconds; phaseOffset keeps the shader phase continuous
     * when the speed changes.
     */
    private var elapsedMs = 0L
    private var lastFrameTime = 0L
    private var phaseOffset = 0f
    private var lastSpeed = 0f

    init {
        // Dpi over 160, so a 480 dpi screen gives scale 3; the value is stored through
        // WeatherSheet's own scale.
        scale = DeviceInfo.getDpi() / 160f

        val glUtils = GlUtils
        val words = 2
        val mapping = glUtils.floatType
        // Attribute order must match the eight floats written per vertex in buildGeometry: two
        // groups of 2, then four groups of 1.
        batch.attributes.add(Pair(words, mapping))
        batch.attributes.add(Pair(2, glUtils.floatType))

        batch.attributes.add(Pair(1, glUtils.floatType))
        batch.attributes.add(Pair(1, glUtils.floatType))
        batch.attributes.add(Pair(1, glUtils.floatType))
        batch.attributes.add(Pair(1, glUtils.floatType))
    }

    private fun loadShader() {
        shader = renderer.shaderManager.getShader(renderer, "shaders/rain_sheet.glsl", emptySet())
    }

    private fun buildGeometry() {
        val screenDiagonal = this.screenDiagonal
        if (screenDiagonal == 0) return
        // Existing buffers are kept; onParamsChanged clears them to force a rebuild.
        if (vertices != null && indices != null) return
        val myWidth = screenDiagonal.toFloat()
        val height = screenDiagonal.toFloat()
        val myDensity: Float = 3f
        // For a 2202 diagonal, intensity 1 and scale 3: 2202*2202*0.001*3*2 is 29092.8, which
        // rounds up to 29093, and divided by 9 that gives 3232 drops.
        var numRaindrops =
            (ceil((myWidth * height * 0.001f * myDensity * 2 * intensity).toDouble()) / (scale * scale)).toInt()
        if (numRaindrops > 50000) {
            val logger = Logger
            logger.setFloatKey("width", myWidth)
            logger.setFloatKey("height", height)
            logger.setFloatKey("myDpiScale", scale)
            logger.setFloatKey("myDensity", intensity)
            logger.setIntKey("n", numRaindrops)
            logger.logException(IllegalStateException("Too many rain particles"))
            numRaindrops = 50000
        }
        // The 50000 check above only logs; this cap limits the count to 16384, so at four vertices
        // each all indices fit in 65536.
        numRaindrops = minOf(numRaindrops, 65536 / 4)
        // With scale 3 a drop is 5 px wide and 70 px tall.
        val sizeX = 5 * scale / myDensity
        val sizeY = 70 * scale / myDensity
        val rainFallMinV = 0f
        val rainFallMaxV = 1f
        val v1 = Vec2(-sizeX / 2f, 0f)
        val v2 = Vec2(sizeX / 2f, 0f)
        val v3 = Vec2(-sizeX / 2f, sizeY)
        val v4 = Vec2(sizeX / 2f, sizeY)
        val rainFallU = (sizeX * (rainFallMaxV - 0.0f)).toInt().toFloat()
        // With sizeX 5 this is 5 / 8 = 0.625.
        val rainFallV = rainFallU / nextPowerOfTwo(sizeX.toInt()) / (rainFallMaxV - 0.0f)
        try {
            val v = FloatArray(numRaindrops * 8 * 4)
            var k = 0
            repeat(numRaindrops) {
                // delta sets the fall time: grav is 1000 * fy / (2 + 2 * delta), and the speed
                // written per vertex is its reciprocal.
                val delta = RandomSource.getFloat()

                val fy1 = rainFallV * rainFallMinV
                val fy2 = fy1 + rainFallV
                val fx = RandomSource.getFloat() * myWidth - myWidth / 2f
                // Every drop gets the same fall distance, the diagonal plus one drop length.
                val fy = height + sizeY
                val time = RandomSource.getFloat()
                val grav = 1000 * fy / (2f + 2f * delta)
                val speed = 1f / grav
                val scale = (0.75 + 0.25 * RandomSource.getFloat()).toFloat()

                // Corners are written bottom-left, bottom-right, top-left, top-right; the fourth
                // float is 0 for the bottom pair and 1 for the top, and the last float is half
                // size at the bottom and full size at the top.
                v[k] = fx + v1.values[0]
                v[k + 1] = v1.values[1] + 0f

                v[k + 2] = fy1

                v[k + 3] = 0f

                v[k + 4] = time
                v[k + 5] = speed
                v[k + 6] = fy
                v[k + 7] = 0.5f * scale // size

                k += 8

                v[k] = fx + v2.values[0]
                v[k + 1] = v2.values[1] + 0f

                v[k + 2] = fy2

                v[k + 3] = 0f

                v[k + 4] = time
                v[k + 5] = speed
                v[k + 6] = fy
                v[k + 7] = 0.5f * scale // size

                k += 8

                v[k] = fx + v3.values[0]
                v[k + 1] = v3.values[1] + 0f

                v[k + 2] = fy1

                v[k + 3] = 1f

                v[k + 4] = time
                v[k + 5] = speed
                v[k + 6] = fy
                v[k + 7] = scale // size

                k += 8

                v[k] = fx + v4.values[0]
                v[k + 1] = v4.values[1] + 0f

                v[k + 2] = fy2

                v[k + 3] = 1f

                v[k + 4] = time
                v[k + 5] = speed
                v[k + 6] = fy
                v[k + 7] = scale // size

                k += 8
            }

            // index buffer
            val inds = ShortArray(numRaindrops * 6)
            var cursor = 0
            var free = 0
            for (i in 0 until numRaindrops) {
                // Quad i uses vertices 4i to 4i+3 as the triangles (0,1,2) and (1,3,2).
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
        } catch (err: Exception) {
            Logger.setIntKey("n", numRaindrops)
            throw err
        }
    }

    /**
     * Disabling comes before cancel and flush, so any job run that still happens skips
     * buildGeometry.
     */
    override fun doDispose() {
        if (isGlInitialized()) batch.dispose()
        isEnabled = false
        rebuildTask.cancel()
        rebuildTask.flush()
        super.doDispose()
    }

    override fun doInit() {
        // Starts the frame clock at init so the first frame's delta is not measured from zero.
        lastFrameTime = (Clock.now().toDouble() / DebugFlags.timeDivisor).toLong()
        loadShader()
        onParamsChanged()
    }

    override fun doRender(transform: FloatArray) {
        if (!isVisible) return
        val vertices = this.vertices
        val indices = this.indices
        if (vertices == null || indices == null) return
        if (!texture.isCreated) return
        texture.bindToUnit(0)
        val shader = checkNotNull(this.shader)
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val speedFactor = 70f

        val movementX = windSpeed * speedFactor * scale
        val movementY = 910 * scale
        val dividerFactor = 3f
        // Speed is the length of the combined wind and fall movement divided by 3; with no wind
        // and scale 3 it is 910*3/3 = 910.
        val newSpeed = sqrt((movementX / dividerFactor * (movementX / dividerFactor) + (movementY / dividerFactor * (movementY / dividerFactor))).toDouble()).toFloat()

        // The sheet tilts against the wind: a positive wind speed gives a negative angle.
        val rai_angle = atan2((-movementX / dividerFactor).toDouble(), (movementY / dividerFactor).toDouble()).toFloat()
        rotation = rai_angle

        // time management
        var currentTime = (Clock.now().toDouble() / DebugFlags.timeDivisor).toLong()
        // While paused the clock is held at the last frame, so delta is 0 and the rain freezes.
        if (!isPlay) currentTime = lastFrameTime

        val deltaMs = (currentTime - lastFrameTime).toInt()
        lastFrameTime = currentTime

        // avoid negative value
        if (elapsedMs < 0) {
            elapsedMs = 0
        }
        elapsedMs += deltaMs
        if (elapsedMs > ((1 shl 28) - 1).toLong()) {
            // avoid overflow
            elapsedMs = 0
        }

        // On a speed change the offset grows by elapsed * change, so elapsed * newSpeed - offset
        // keeps its previous value and the drops don't jump. Example: with elapsed 1000, going
        // from speed 910 to 1000 adds 90000 to the offset.
        if (lastSpeed != newSpeed) {
            val change = newSpeed - lastSpeed
            lastSpeed = newSpeed
            phaseOffset += elapsedMs * change
        }
        shader.setFloat("uData", elapsedMs * newSpeed - phaseOffset)
        shader.setFloat("uAlpha", alpha)
        batch.draw(vertices, indices, GLES20.GL_TRIANGLES)
    }

    override fun onShown() {
        rebuildTask.resume()
    }

    /**
     * With both buffers dropped, doRender draws nothing until the job rebuilds them.
     */
    override fun onParamsChanged() {
        vertices = null
        indices = null
        rebuildTask.resume()
    }
}
