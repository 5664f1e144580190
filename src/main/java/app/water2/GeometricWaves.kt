/*
 * Renders a looping 64-frame wave animation into a 256x256 texture on the GPU. setup must run
 * first: it creates that output texture and a 1x1 fallback texture. loadFrames starts one load per
 * frame and counts successful loads down in pendingFrames, and getCurrentData hands out the
 * fallback until every frame has loaded. updateShader must run before update, which binds the
 * shader and two neighbouring frames and draws one full-screen quad into the output texture.
 * release always resets the load state, and it frees GL objects only when glValid is set.
 */
package app.water2

import android.opengl.GLES20
import app.render.gl.FrameBuffer
import app.render.gl.GlUtils
import app.render.gl.QuadBatch
import app.render.gl.Shader2
import debug.DebugFlags
import graphics.math.Mat2
import rs.lib.mp.math.Vector4
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Rect2
import kotlin.math.floor

class GeometricWaves {
    private lateinit var renderer: PixiRenderer
    private lateinit var fbo: FrameBuffer
    private lateinit var geoWavesShader: Shader2
    private lateinit var geoWavesData: MpTexture
    private lateinit var emptyData: MpTexture
    private var shaderLoaded = false
    private val quadRenderer = QuadBatch()

    /**
     * One load task per frame; a finish callback checks that its own task is still in its slot
     * before it counts as loaded.
     */
    private val frameTasks: Array<MpBitmapTextureLoadTask?> = arrayOfNulls(64)
    /**
     * Counts frames not yet loaded successfully; only 0 means the animation is ready.
     */
    private var pendingFrames = 64

    fun getCurrentData(): MpTexture = if (isAnimationLoaded()) geoWavesData else emptyData

    fun isAnimationLoaded(): Boolean = pendingFrames == 0

    /**
     * With glValid false the shader and textures are left alone, and only the tasks and flags are
     * reset.
     */
    fun release(glValid: Boolean) {
        if (glValid) {
            quadRenderer.flush()
            val cache = renderer.displayList
            cache.releaseShader(geoWavesShader)
            geoWavesData.release()
            emptyData.release()
        }
        for (i in 0 until 64) {
            frameTasks[i]?.dispose()
            frameTasks[i] = null
        }
        pendingFrames = 64
        shaderLoaded = false
    }

    fun setup(renderer: PixiRenderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo

        geoWavesData = MpTexture("geo wave data", renderer.textureManager, 256, 256, 4, 42, 0)

        val data = byteArrayOf(127, 127, -1, -1)
        emptyData = MpTexture(renderer.textureManager, 1, 1, 4, data, 1)
    }

    fun loadFrames(renderer: PixiRenderer, path: String) {
        // Because the counter is reset first, a reload is not ready until all 64 new frames have
        // loaded.
        pendingFrames = 64
        for (i in 0 until 64) {
            // Clearing the slot before disposal makes the identity check in the old task's
            // callback fail, so a late finish cannot decrement the counter.
            val oldTask = frameTasks[i]
            frameTasks[i] = null
            oldTask?.dispose()
            val url = "$path/anim$i.png"
            val task = renderer.textureManager.loadBitmapTexture(renderer, url, 34)
            // A cancelled or failed frame never counts, so the animation then stays unloaded.
            task.onFinishCallbackFun = {
                if (frameTasks[i] === task && !task.isCancelled && task.error == null) {
                    pendingFrames--
                }
            }
            frameTasks[i] = task
        }
    }

    fun updateShader(macros: Set<String>) {
        // The first call obtains the shader and later calls only reapply macros; release clears
        // the flag so the shader is obtained again.
        if (shaderLoaded) {
            geoWavesShader.applyMacros(macros)
        } else {
            geoWavesShader = renderer.displayList.obtain(renderer, "shaders/water/geo_waves.glsl", macros)
            shaderLoaded = true
        }
    }

    fun update(params3: FloatArray, speed: Float, windOffset: Mat2) {
        // Example: speed 0.7 gives frameTime 89.6, frameIndex 89 % 64 = 25, next frame 26 and
        // fraction 0.6. Frame 63 wraps to 0 as its next frame.
        val frameTime = speed * 128f
        val frameIndex = floor(frameTime).toInt() % 64
        val nextFrameIndex = (frameIndex + 1) % 64
        val frameFraction = frameTime - floor(frameTime)

        geoWavesShader.bind()
        geoWavesShader.setFloat("geo_frame_time", frameFraction)
        geoWavesShader.setVector4Array("params3", params3, 1)
        geoWavesShader.setVector4Array("offset", windOffset.values, 1)
        // Frame textures are bound to units 0 and 1 only after every frame has loaded.
        if (isAnimationLoaded()) {
            val currentTexture = frameTasks[frameIndex]?.texture
            val nextTexture = frameTasks[nextFrameIndex]?.texture
            checkNotNull(currentTexture)
            checkNotNull(nextTexture)
            currentTexture.bindToUnit(0)
            nextTexture.bindToUnit(1)
        }

        val res = geoWavesData.width
        fbo.resize2(res, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)
        if (DebugFlags.enabled) {
            fbo.checkStatus("GeometricWaves.update() liquid")
        }

        // Blending and scissor are turned off so that the quad writes every texel of the target.
        GlUtils.glDisable(GLES20.GL_BLEND)
        GlUtils.glDisable(GLES20.GL_SCISSOR_TEST)
        quadRenderer.addQuad(
            Rect2(-1f, -1f, 2f, 2f),
            Rect2(0f, 0f, 1f, 1f)
        )
        quadRenderer.flush()

        fbo.unbind()
        // The texture content has changed, so its mipmaps are marked for rebuilding.
        geoWavesData.markMipmapsDirty()
    }

    companion object
}
