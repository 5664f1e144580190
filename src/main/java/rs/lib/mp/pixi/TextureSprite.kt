/*
 * Renders a content object into an offscreen framebuffer whose colour attachment is renderTexture,
 * which textureSprite displays. The texture and framebuffer are sized to the renderer times this
 * object's scale. They are created in a pre-frame callback after stage-add and resized whenever
 * the renderer resizes. render binds the framebuffer, clears it to the background colour, draws
 * the content and unbinds it. The content is set separately from the child list.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.FrameBuffer
import debug.DebugFlags
import rs.core.print

class TextureSprite() : DisplayObjectContainer(), Renderable {
    lateinit var renderTexture: MpTexture
    private var offscreenBuffer: FrameBuffer? = null
    private var content: DisplayObject? = null
    private var renderEnabled = false
    private var rendering = false
    private var backgroundColor: Long = 0
    private val textureSprite = TextureDisplayObject(null)
    init {
        textureSprite.name = "texture-sprite"
    }

    /**
     * Size is truncated, e.g. a renderer width of 1080 at scale 0.5 gives 540. The texture and
     * framebuffer are each created once, then only resized.
     */
    private fun updateRenderTexture() {
        val renderer = requireStage().getRenderer()
        val textureManager = renderer.textureManager
        var w = (renderer.width * scale).toInt()
        var h = (renderer.height * scale).toInt()
        if (!this::renderTexture.isInitialized) {
            val texture = MpTexture("screen texture", textureManager, w, h, 4, 28, 0)
            renderTexture = texture
            val subTexture = AtlasUvMapper(texture)
            textureSprite.setTexture(subTexture)
        }
        renderTexture.resize(w, h)
        val fb = offscreenBuffer
        if (fb == null) {
            val offscreen = FrameBuffer(renderer, w, h)
            // The buffer is unbound right after setup so creation does not redirect drawing that
            // follows.
            offscreen.createDepthBuffer()
            offscreen.unbind()
            offscreenBuffer = offscreen
        } else {
            fb.resize2(w, h)
        }
    }

    override fun addChild(child: DisplayObject) {
        // Inserts at textureSprite's index, so new children end up beneath it when it is a child.
        super.addChildAt(child, this.children.indexOf(textureSprite))
    }

    override fun render(renderer: PixiRenderer) {
        val content = this.content ?: return
        // The framebuffer only exists after the pre-frame callback from doStageAdded has run, so
        // render must not come earlier.
        val fb = offscreenBuffer ?: error("Required value was null.")
        fb.bind()
        fb.attachTexture(0, renderTexture, true)
        if (DebugFlags.enabled) fb.checkStatus("ScreenTextureObject.render()")
        val c = backgroundColor
        // Reads the colour as ARGB, e.g. 0x80FF0000 clears to red at alpha 128/255. The default 0
        // clears to transparent black.
        GLES20.glClearColor((c shr 16 and 0xFFL) / 255f, (c shr 8 and 0xFFL) / 255f, (c and 0xFFL) / 255f, (c shr 24 and 0xFFL) / 255f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // The dirty state is marked before the content is drawn and cleared after, with the
        // rendering flag set around the draw.
        rendering = true
        renderer.markDirty()
        renderer.renderObject(content)
        renderer.clearDirty()
        rendering = false
        fb.unbind()
    }

    override fun doDispose() {
        // The texture is disposed only if updateRenderTexture ever created it.
        if (this::renderTexture.isInitialized) renderTexture.dispose()
        val FRAME = offscreenBuffer
        if (FRAME != null) FRAME.release()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val renderer = requireStage().getRenderer()
        renderer.queuePreFrame {
            // The sprite may leave the stage before the callback runs, so the update is skipped
            // then.
            if (isOnStage) updateRenderTexture()
        }
        renderer.resizeEvent.connectAction(::onRendererResize)
    }

    override fun doStageRemoved() {
        val renderer = requireStage().getRenderer()
        // Disconnects the same bound function reference that doStageAdded connected.
        renderer.resizeEvent.disconnectAction(::onRendererResize)
        // With rendering enabled, leaving the stage detaches the content and disposes this sprite
        // for good.
        if (renderEnabled && !isDisposed) {
            if (content != null) removeContent()
            dispose()
        }
        super.doStageRemoved()
    }

    fun getTextureSprite(): TextureDisplayObject {
        return textureSprite
    }

    fun onRendererResize() {
        print("onRendererResize()")
        updateRenderTexture()
    }

    fun removeContent() {
        val content = this.content
        if (content != null) {
            // Content is removed from the child list only when it is actually a child here. The
            // reference is cleared either way.
            if (content.parent == this) super.removeChild(content)
            this.content = null
        }
    }

    fun setRenderEnabled(value: Boolean) {
        this.renderEnabled = value
    }

    fun setContent(content: DisplayObject?) {
        this.content = content
    }
}
