/*
 * Runs a GPU particle simulation whose per-particle state is held in two size×size textures of a
 * FrameBuffer, one texel per particle. Each update swaps the two attachments, binds the
 * framebuffer with the new target attached, and submits a full-screen rectangle to a QuadBatch,
 * sampling the previous state. The INIT shader is used until a render has happened, and the UPDATE
 * shader afterwards. render then draws one instanced quad per particle with the RENDER shader,
 * reading state from attachment 0 and a sprite texture on unit 1. Nothing runs until start is
 * called and all three shaders are linked.
 */
package app.render.gl

import android.opengl.GLES20
import android.opengl.GLES30
import color.ColorTransforms
import debug.DebugFlags
import device.DeviceInfo
import graphics.math.Mat2
import graphics.math.Vec2
import rs.core.severe
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.PixiRenderer

class ParticleSystem(
    private val renderer: PixiRenderer,
) {
    /**
     * value indexes the shaders array; NUM is the slot count, not a stage.
     */
    enum class Stage(
        val value: Int,
    ) {
        INIT(0),
        UPDATE(1),
        RENDER(2),
        NUM(3),
    }

    private var textureTask: MpBitmapTextureLoadTask? = null

    private var blendMode = 0
    var isStarted: Boolean = false
        private set
    /**
     * Stays false until render runs after a shader or size change. It selects between INIT and
     * UPDATE in update, and controls whether time_ex is set.
     */
    var isRendered: Boolean = false
        private set

    lateinit var transform: FloatArray
    private val shaders = arrayOfNulls<Shader2>(Stage.NUM.value)
    /**
     * Edge length of the state textures; the particle count derives from it.
     */
    private var size = 128
    /**
     * Stored in radians; setAngles overwrites both values.
     */
    private val angles = Vec2(0f, 1.5707964f)

    private val quad = QuadBatch()

    var colorTransform: FloatArray = ColorTransforms.create()
    var alpha: Float = 1f
    /**
     * Infinity means the countdown never runs; once it reaches zero or below, the first component
     * of params1 becomes 0.
     */
    var timeLeft: Float = Float.POSITIVE_INFINITY
    var scale: Float = 1f
    var fadeTime: Float = 1f
    var timeScale: Float = 1f
    var intensity: Float = 1f
    /**
     * Particle count is size*size/divisor: for example, 128*128/4 = 4096 instances.
     */
    var divisor: Int = 1
    private lateinit var framebuffer: FrameBuffer
    private var vertexBuffer = 0
    private var vertexArray = 0

    /**
     * Built only when supported. Otherwise framebuffer stays uninitialized, which is why the other
     * methods return early through isSupported.
     */
    init {
        if (isSupported()) {
            GlUtils.checkError("Particles.init")
            renderer.assertGlThread("Particles.init")
            framebuffer = FrameBuffer(renderer, size, size)
            framebuffer.createColorAttachment(0, 4, 1, 1)
            framebuffer.createColorAttachment(1, 4, 1, 1)
            framebuffer.clear()
            framebuffer.checkValid()
            if (DebugFlags.isDebug) {
                framebuffer.checkStatus("Particles.init")
            }
            framebuffer.unbind()
            // Four interleaved vertices, each a position (x, y) followed by a texcoord (u, v),
            // forming a unit quad centered on the origin; the 16-byte stride and the 8-byte offset
            // below match this layout.
            val buffer = floatArrayOf(-0.5f, -0.5f, 0f, 0f, -0.5f, 0.5f, 0f, 1f, 0.5f, -0.5f, 1f, 0f, 0.5f, 0.5f, 1f, 1f)
            val arr = intArrayOf(0)
            GLES20.glGenBuffers(1, arr, 0)
            vertexBuffer = arr[0]
            GLES20.glBindBuffer(34962, vertexBuffer)
            RsAndroidNative.glBufferDataF(34962, 16 * 4, buffer, 35044)
            GLES20.glBindBuffer(34962, 0)
            GLES30.glGenVertexArrays(1, arr, 0)
            vertexArray = arr[0]
            GLES30.glBindVertexArray(vertexArray)
            GLES20.glBindBuffer(34962, vertexBuffer)
            GLES20.glVertexAttribPointer(0, 2, GlUtils.floatType, false, 4 * 4, 0)
            GLES20.glVertexAttribPointer(1, 2, GlUtils.floatType, false, 4 * 4, 2 * 4)
            GLES20.glBindBuffer(34962, 0)
            GLES30.glBindVertexArray(0)
            if (!GLES30.glIsVertexArray(vertexArray)) {
                severe("Wrong VAO id")
            }
            if (!GLES20.glIsBuffer(vertexBuffer)) {
                severe("Wrong VBO id")
            }
        }
    }

    /**
     * Shaders go back to the display list, and the GL buffer and vertex array are deleted with
     * their ids zeroed.
     */
    fun dispose() {
        if (!isSupported()) return
        for (shader in shaders) {
            renderer.displayList.release(shader)
        }
        if (textureTask != null) {
            textureTask!!.dispose()
        }
        framebuffer.release()
        quad.flush()
        GLES30.glDeleteVertexArrays(1, intArrayOf(vertexArray), 0)
        GLES20.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
        vertexArray = 0
        vertexBuffer = 0
    }

    fun getParticleCount(): Int {
        return size * size / divisor
    }

    fun getShader(type: Stage): Shader2? {
        return shaders[type.value]
    }

    /**
     * True only when all three stage slots are filled and each shader is linked.
     */
    fun isReady(): Boolean {
        val init = shaders[Stage.INIT.value]
        val step = shaders[Stage.UPDATE.value]
        val draw = shaders[Stage.RENDER.value]
        return if (init == null || step == null || draw == null) {
            false
        } else {
            init.isLinked && step.isLinked && draw.isLinked
        }
    }

    /**
     * Desktop always qualifies; Android needs SDK 18 or later plus GLES3, which provides the
     * vertex arrays and instanced drawing used here.
     */
    fun isSupported(): Boolean {
        if (DeviceInfo.isDesktop()) {
            return true
        }
        if (!DeviceInfo.isAndroid()) {
            return false
        }
        return if (DeviceInfo.sdkVersion() >= 18 && GlCapabilities.isGles3Supported()) {
            true
        } else {
            false
        }
    }

    /**
     * colorTransform entries 0–3 are multipliers, with alpha scaling only the fourth, and entries
     * 4–7 are offsets. blendMode 0 and 2 enable blending with different factors, 3 disables it,
     * and any other value leaves the blend state as it is.
     */
    fun render() {
        if (!isSupported()) return
        if (!isStarted || !isReady()) {
            return
        }
        val s = checkNotNull(getShader(Stage.RENDER))
        val m1 = Mat2(size.toFloat(), scale, timeScale, 0f)
        s.bind()
        s.setMatrix4("transform", transform, 1)
        s.setVector4Array("size", m1.values, 1)
        val c = FloatArray(4).apply {
            this[0] = colorTransform[0]
            this[1] = colorTransform[1]
            this[2] = colorTransform[2]
            this[3] = colorTransform[3] * alpha
        }
        s.setVector4Array("ct_mul", c, 1)
        s.setVector4Array(
            "ct_add", FloatArray(4).apply {
                this[0] = colorTransform[4]
                this[1] = colorTransform[5]
                this[2] = colorTransform[6]
                this[3] = colorTransform[7]
            }, 1
        )
        framebuffer.getAttachment(0)?.bindToUnit(0)
        textureTask?.texture?.bindToUnit(1)
        if (blendMode != 0) {
            if (blendMode != 2) {
                if (blendMode == 3) {
                    GLES20.glDisable(3042)
                }
            } else {
                GLES20.glEnable(3042)
                GLES20.glBlendFunc(1, 1)
            }
        } else {
            GLES20.glEnable(3042)
            GLES20.glBlendFunc(770, 771)
        }
        GLES30.glBindVertexArray(vertexArray)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        // Draws the four-vertex quad once per particle, so the instance count equals
        // getParticleCount.
        GLES30.glDrawArraysInstanced(5, 0, 4, getParticleCount())
        GLES20.glDisableVertexAttribArray(1)
        GLES30.glBindVertexArray(0)
        GLES20.glDisable(3042)
        isRendered = true
    }

    /**
     * The new shader is obtained before the old one is released. Loading UPDATE also loads INIT
     * from the same path with the INIT macro added, and clears isRendered so the next update
     * reinitializes the state.
     */
    fun loadShader(type: Stage, path: String, macros: Set<String>) {
        if (!isSupported()) return
        val s = shaders[type.value]
        shaders[type.value] = renderer.displayList.obtain(renderer, path, macros)
        renderer.displayList.release(s)
        if (type == Stage.UPDATE) {
            loadShader(Stage.INIT, path, macros.toMutableSet().apply { add("INIT") })
            isRendered = false
        }
    }

    fun loadTexture(path: String, index: Int) {
        if (!isSupported()) return
        textureTask = renderer.textureManager.loadBitmapTexture(renderer, path, index)
    }

    /**
     * isRendered is cleared so the next update runs the INIT shader at the new size.
     */
    fun setSize(newSize: Int) {
        if (!isSupported()) return
        isRendered = false
        size = newSize
        framebuffer.resize2(newSize, newSize)
    }

    /**
     * Converts degrees to radians and halves y: setAngles(90, 180) stores about 1.5708 in both
     * slots.
     */
    fun setAngles(x: Float, y: Float) {
        angles.values[0] = x * 0.017453292f
        angles.values[1] = y * 0.017453292f * 0.5f
    }

    fun start() {
        isStarted = true
    }

    /**
     * timeLeft only decreases when finite. params1 packs an active flag, both angles and
     * intensity, and time_ex is sent only to the UPDATE shader.
     */
    fun update(time: Float, elapsed: Float) {
        if (!isSupported()) return
        if (isStarted && isReady()) {
            val shader = getShader(if (isRendered) Stage.UPDATE else Stage.INIT) ?: return
            if (timeLeft != Float.POSITIVE_INFINITY) {
                timeLeft -= elapsed
            }
            val m1 = Mat2(size.toFloat(), scale, timeScale, fadeTime)
            val m2 = Mat2(if (timeLeft > 0f) 1f else 0f, angles.values[0], angles.values[1], intensity)
            val m3 = Mat2(time, elapsed, 0f, 0f)
            // Swapping before attaching makes the texture written last time the sample source in
            // slot 1, while the other texture becomes the target in slot 0.
            framebuffer.swapAttachments(0, 1)
            framebuffer.bindAndAttach(true)
            shader.bind()
            shader.setVector4Array("size", m1.values, 1)
            shader.setVector4Array("params1", m2.values, 1)
            if (isRendered) {
                shader.setVector4Array("time_ex", m3.values, 1)
            }
            framebuffer.getAttachment(1)?.bindToUnit(0)
            GLES20.glDisable(3042)
            quad.addRect(-1f, -1f, 2f, 2f)
            framebuffer.unbind()
        }
    }
}
