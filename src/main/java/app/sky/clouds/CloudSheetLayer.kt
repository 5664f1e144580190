package app.sky.clouds

import android.opengl.GLES20
import app.render.gl.GlUtils
import app.render.gl.Mesh
import rs.lib.mp.pixi.MpTexture
import runtime.Clock

/**
 * The double-bitmap cloud sheet on one texture (app.tuning.SpriteFactory makes it): the cloud
 * bitmap is drawn twice over the sheet's size, copy 0 and copy 1, each shifted by its own offset;
 * a copy played drifts sideways at its speed (times [DRIFT_PX_PER_S], placeholder data: the tree
 * gives no rate), a stopped one holds where it is. The shader is shaders/cloud_sheet.glsl.
 */
class CloudSheetLayer(private val texture: MpTexture) : DoubleBitmapCloudSheet() {
    private var sheetWidth = 0
    private var sheetHeight = 0
    private val offsets = FloatArray(4)
    private val speeds = FloatArray(2)
    private val vertices = FloatArray(32)
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7)
    private val mesh = Mesh()
    private var lastFrameMs = 0L

    init {
        _coverGradient = createCoverGradient()
    }

    override fun setSize(w: Int, h: Int) {
        sheetWidth = w
        sheetHeight = h
        restartTicker()
    }

    override fun setOffset(index: Int, x: Float, y: Float) {
        offsets[index * 2] = x
        offsets[index * 2 + 1] = y
        restartTicker()
    }

    override fun playAtWithScale(factor: Int, speed: Float) {
        speeds[factor] = speed * DRIFT_PX_PER_S
        active = true
        isPlay = true
    }

    override fun stopAtWithScale(animationIndex: Int, frame: Float) {
        speeds[animationIndex] = 0f
        isPlay = speeds.any { it != 0f }
    }

    /** Each copy is a quad over the sheet, (x, y, u, v) a corner, its texture shifted by its offset. */
    override fun doValidate() {
        val tw = texture.getWidth().toFloat()
        val th = texture.height.toFloat()
        for (i in 0..1) {
            val u = -offsets[i * 2] / tw
            val v = -offsets[i * 2 + 1] / th
            val corners = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
            for (c in 0..3) {
                val k = (i * 4 + c) * 4
                vertices[k] = corners[c * 2] * sheetWidth
                vertices[k + 1] = corners[c * 2 + 1] * sheetHeight
                vertices[k + 2] = u + corners[c * 2] * sheetWidth / tw
                vertices[k + 3] = v + corners[c * 2 + 1] * sheetHeight / th
            }
        }
    }

    override fun doInit() {
        shader = renderer.shaderRepo.getShader(renderer, "shaders/cloud_sheet.glsl")
        mesh.attributes.add(Pair(2, GlUtils.instance.getFloatType()))
        mesh.attributes.add(Pair(2, GlUtils.instance.getFloatType()))
    }

    override fun doRender(transform: FloatArray) {
        val now = Clock.now()
        if (active && isPlay && lastFrameMs != 0L) {
            for (i in 0..1) offsets[i * 2] += speeds[i] * (now - lastFrameMs) / 1000f
            doValidate()
        }
        lastFrameMs = now
        val shader = requireShader()
        texture.bindToUnit(0)
        shader.bind()
        shader.setMatrix4("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        mesh.draw(vertices, indices, 4, indices.size)
    }

    override fun doDispose() {
        if (isGlInitialized) mesh.dispose()
        super.doDispose()
    }

    companion object {
        /** Placeholder data: the drift of a copy played at speed 1, pixels a second. */
        const val DRIFT_PX_PER_S = 10f
    }
}
