/*
 * Wraps a GLES2 framebuffer object with up to four color texture attachments and an optional
 * stencil renderbuffer. Construction generates and binds the framebuffer when the renderer is
 * ready, so attachments can be created right away; drawing is then bracketed by bind or
 * bindAndAttach and unbind, which save and restore the previous framebuffer binding and viewport.
 * colorAttachments holds what gets attached to GL, while pendingAttachments holds the textures
 * this object created and later resizes and disposes. swapAttachments exchanges slots in both
 * arrays for ping-pong rendering, and resize2 reallocates the owned textures and the stencil
 * buffer in place.
 */
package app.render.gl

import android.opengl.GLES20
import kotlin.math.max
import kotlin.math.min
import rs.core.severe
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderer

class FrameBuffer(
    private val renderer: PixiRenderer,
    width: Int,
    height: Int,
) {
    /**
     * Both stay 0 when the renderer was not ready at construction, which makes
     * createColorAttachment refuse to create textures.
     */
    private var width = 0
    private var height = 0

    private val attachmentCount = 4
    private val framebufferId = IntArray(1)
    private val colorAttachments = arrayOfNulls<MpTexture>(attachmentCount)
    private val pendingAttachments = arrayOfNulls<MpTexture>(attachmentCount)

    /**
     * Name 0 means no stencil renderbuffer exists; resize2 recreates one only when this is
     * non-zero.
     */
    private val renderbufferId = intArrayOf(0)

    private val savedViewport = intArrayOf(0, 0, 0, 0)
    private val savedFramebuffer = IntArray(1)

    /**
     * Gates clear and whether unbind restores the saved viewport; bind and construction set it,
     * unbind clears it.
     */
    private var ready = false

    /**
     * The previous binding and viewport are read before binding the new framebuffer, so the first
     * unbind returns the caller to its own state.
     */
    init {
        if (renderer.isReady) {
            this.width = width
            this.height = height
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
            GLES20.glGenFramebuffers(1, framebufferId, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0])
            ready = true
        } else {
            severe("FrameBuffer.init - gl context not bound")
        }
    }

    fun bind() {
        bindAndAttach(false)
    }

    /**
     * Passing true re-issues the GL attachments from colorAttachments, which is needed after
     * swapAttachments because swapping only reorders the arrays. The viewport is set to the full
     * buffer size, and the caller's viewport is saved first so unbind can restore it.
     */
    fun bindAndAttach(attach: Boolean) {
        ready = true
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0])
        // An empty slot 0 skips attaching entirely; otherwise slots are attached in order up to
        // the first null slot.
        if (attach && colorAttachments[0] != null) {
            for (i in 0 until attachmentCount) {
                val texture = colorAttachments[i] ?: break
                GLES20.glFramebufferTexture2D(
                    GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0 + i,
                    GLES20.GL_TEXTURE_2D,
                    texture.textureId,
                    0,
                )
            }
        }
        GLES20.glViewport(0, 0, width, height)
    }

    fun checkValid() {
        if (!GLES20.glIsFramebuffer(framebufferId[0])) {
            severe("Not a framebuffer")
        }
    }

    /**
     * Queries the currently bound framebuffer, so it is only meaningful between bind and unbind.
     */
    fun checkStatus(from: String) {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            val err =
                if (status == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) {
                    "OpenGL framebuffer: unsupported"
                } else if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
                    "OpenGL framebuffer: incomplete attachment\n"
                } else if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
                    "OpenGL framebuffer: incomplete missing attachment\n"
                } else if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
                    "OpenGL framebuffer: incomplete dimensions\n"
                } else {
                    "OpenGL framebuffer: unknown error id:0x$status\n"
                }
            severe("ERROR: $err, $from")
        }
    }

    fun clear() {
        if (!ready) return
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Requires this framebuffer to be bound, because the new width×height texture is attached
     * immediately. The texture is also recorded in pendingAttachments, which makes this object
     * responsible for resizing and disposing it.
     */
    fun createColorAttachment(
        index: Int,
        components: Int,
        format: Int,
        type: Int,
    ) {
        if (framebufferId[0] == 0) {
            severe("ERROR: Framebuffer creation has failed")
            return
        }
        if (width == 0 || height == 0) {
            severe("ERROR: Wrong attachment size = ${width}x$height")
            return
        }
        colorAttachments[index]?.dispose()
        val attachment = MpTexture("created color attachment", renderer.textureManager, width, height, components, format, type)
        pendingAttachments[index] = attachment
        attachTexture(index, attachment, true)
    }

    /**
     * Allocates an 8-bit stencil renderbuffer at the current size and attaches it to the bound
     * framebuffer. Any earlier renderbuffer is deleted first, so repeated calls from resize2
     * replace it rather than leak it.
     */
    fun createDepthBuffer() {
        if (framebufferId[0] == 0) {
            severe("ERROR: Framebuffer creation has failed")
            return
        }

        val rb = renderbufferId

        if (rb[0] != 0) {
            GLES20.glDeleteRenderbuffers(1, rb, 0)
        }

        GLES20.glGenRenderbuffers(1, rb, 0)
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rb[0])
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height)
        GLES20.glFramebufferRenderbuffer(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_STENCIL_ATTACHMENT,
            GLES20.GL_RENDERBUFFER,
            rb[0],
        )
    }

    fun getAttachment(index: Int): MpTexture? = colorAttachments[index]

    /**
     * Owned textures are disposed in every case, but GL deletion only happens while the renderer
     * is ready. Both ids are zeroed afterwards, so later attachment calls report a failed
     * framebuffer.
     */
    fun release() {
        for (attachment in pendingAttachments) {
            if (attachment == null) continue
            attachment.dispose()
        }
        if (renderer.isReady) {
            if (renderbufferId[0] != 0) {
                GLES20.glDeleteRenderbuffers(1, renderbufferId, 0)
            }
            if (framebufferId[0] != 0) {
                GLES20.glDeleteFramebuffers(1, framebufferId, 0)
            }
        }
        framebufferId[0] = 0
        renderbufferId[0] = 0
    }

    /**
     * Does nothing when the size is unchanged. The stored size is clamped to the maximum texture
     * size: for example, 4096×1024 with a maximum of 2048 becomes 2048×1024.
     */
    fun resize2(
        newWidth: Int,
        newHeight: Int,
    ) {
        if (newWidth == width && newHeight == height) return

        width = newWidth
        height = newHeight

        if (newWidth == 0 || newHeight == 0) {
            severe("ERROR: Wrong framebuffer size ${newWidth}x$newHeight")
        }

        val maxSize = max(width, height)
        val caps = GlCapabilities.instance
        if (maxSize > caps.getMaxTextureSize()) {
            severe("ERROR: FrameBuffer::resize() size is greater than maximum size (${width}x$height) maximum:%i")
            width = min(width, caps.getMaxTextureSize())
            height = min(height, caps.getMaxTextureSize())
        }

        GlUtils.checkError("FrameBuffer.resize 1")

        var num = 0
        for (i in 0 until attachmentCount) {
            if (colorAttachments[i] != null) {
                num++
            }
        }

        // With nothing attached yet, only the stored size changes, and attachments created later
        // take the new size.
        if (num == 0) {
            return
        }

        // Binding first makes the stencil reallocation and the status check apply to this
        // framebuffer; unbind then restores the caller's binding.
        bind()

        for (i in 0 until attachmentCount) {
            pendingAttachments[i]?.resize(newWidth, newHeight)
        }

        if (renderbufferId[0] != 0) {
            createDepthBuffer()
        }

        checkStatus("FrameBuffer.resize 2")

        unbind()

        GlUtils.checkError("FrameBuffer.resize 3")
    }

    /**
     * The texture must match the current size exactly. It is recorded in colorAttachments whether
     * or not it is attached now, and attaching requires this framebuffer to be bound.
     */
    fun attachTexture(
        index: Int,
        texture: MpTexture,
        attach: Boolean,
    ) {
        if (framebufferId[0] == 0) {
            severe("ERROR: Framebuffer creation has failed")
            return
        }
        if (texture.width != width || texture.height != height) {
            severe("ERROR: Wrong texture size = ${texture.width}x${texture.height}. Requires ${width}x$height")
            return
        }
        colorAttachments[index] = texture
        if (attach) {
            texture.checkTexture()
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0 + index,
                GLES20.GL_TEXTURE_2D,
                texture.textureId,
                0,
            )
        }
    }

    /**
     * Only the bookkeeping arrays change; the GL attachment points keep their textures until the
     * next bindAndAttach(true).
     */
    fun swapAttachments(
        index1: Int,
        index2: Int,
    ) {
        val t = colorAttachments[index2]
        colorAttachments[index2] = colorAttachments[index1]
        colorAttachments[index1] = t

        val p = pendingAttachments[index2]
        pendingAttachments[index2] = pendingAttachments[index1]
        pendingAttachments[index1] = p
    }

    /**
     * Rebinds the framebuffer saved by the latest bind or by construction; the viewport is
     * restored only while ready.
     */
    fun unbind() {
        if (ready) {
            GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0])
        ready = false
    }
}
