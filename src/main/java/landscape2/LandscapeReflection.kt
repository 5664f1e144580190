/*
 * Renders mirrored copies of registered display objects into an offscreen texture. When added to a
 * stage, it queues texture and framebuffer creation at the renderer size for the next pre-frame.
 * It then listens to renderer resize and stop. A resize rebuilds the buffers on the next
 * pre-frame, and a stop releases the framebuffer and then recreates it. render clears the buffer
 * to the stage background color and draws each item's target flipped around a mirror line, clipped
 * to the mirrored clip rectangle. isReady turns true once the texture and buffer first exist.
 */
package landscape2

import android.opengl.GLES20
import app.render.gl.FrameBuffer
import app.render.gl.GlUtils
import landscape4.LandscapeContext
import graphics.math.Vec2
import debug.DebugFlags
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix3Utils
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Renderable

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Renderable {
    /**
     * Rendering is done to this buffer.
     * It is released when the surface is dropped and re-created on the next update.
     */
    private var reflectionBuffer: FrameBuffer? = null
    var isReady = false
        private set

    /**
     * Target texture of the reflection buffer.
     */
    var reflectionTexture: MpTexture? = null
        private set
    /**
     * Items are drawn in insertion order. Adding the same item twice draws it twice.
     */
    private val reflections = ArrayList<ReflectionItem>()

    /**
     * True during rendering the reflection target.
     */
    private var rendering = false

    /**
     * If set true, disposes this object when it is removed from the stage.
     */
    private var disposeOnRemove = false

    init {
        name = "landscapeReflection"
    }

    private fun onRendererResize() {
        scheduleUpdate()
    }

    private fun onSurfaceDropped() {
        scheduleBufferRelease()
    }

    /**
     * Skipped once disposed. The texture is created only once and then reused; later calls only
     * resize it.
     */
    private fun createReflectionTexture(manager: MpTextureManager, width: Int, height: Int) {
        if (isDisposed) return
        if (reflectionTexture == null) {
            reflectionTexture = MpTexture("landscape reflection", manager, width, height, 4, 28, 0)
        }
        this.updateBuffers()
        isReady = true
    }

    /**
     * The buffers are updated on the next pre-frame instead of on every resize event.
     */
    private fun scheduleUpdate() {
        // Throws if called while off stage. The listeners that call it are removed in
        // doStageRemoved.
        checkNotNull(stage).renderer.queuePreFrame { updateIfAlive() }
    }

    /**
     * Queued work can run after dispose, so it re-checks before touching GL objects.
     */
    private fun updateIfAlive() {
        if (isDisposed) return
        this.updateBuffers()
    }

    private fun scheduleBufferRelease() {
        checkNotNull(stage).renderer.queuePreFrame { releaseBuffer() }
    }

    /**
     * Releases the framebuffer and at once recreates it at the current renderer size.
     */
    private fun releaseBuffer() {
        if (isDisposed) return
        reflectionBuffer?.release()
        reflectionBuffer = null
        this.updateBuffers()
    }

    /**
     * Does nothing when off stage. It needs the texture to exist already and throws otherwise. A
     * new framebuffer is unbound right after creation so that drawing does not go into it.
     */
    private fun updateBuffers() {
        val stage = stage ?: return
        val renderer = stage.renderer
        val w = renderer.width
        val h = renderer.height
        checkNotNull(reflectionTexture).resize(w, h)
        val frameBuffer = reflectionBuffer
        if (frameBuffer == null) {
            reflectionBuffer = FrameBuffer(renderer, w, h).apply {
                this.unbind()
            }
        } else {
            frameBuffer.resize2(w, h)
        }
    }

    override fun render(renderer: PixiRenderer) {
        // Both must exist, so rendering before the first pre-frame creation throws.
        val frameBuffer = checkNotNull(reflectionBuffer)
        val texture = checkNotNull(reflectionTexture)
        frameBuffer.bind()
        frameBuffer.attachTexture(0, texture, true)
        if (DebugFlags.isDebug) {
            frameBuffer.checkStatus("LandscapeReflection.render()")
        }
        // A packed RGB value. For example, 0x336699 clears to 0.2, 0.4, 0.6, and alpha is always
        // 1.
        val color = context.stage.manager.getIntProperty("backgroundColor")
        val gl = GlUtils
        GLES20.glClearColor(
            ((color shr 16) and 0xff) / 255.0f,
            ((color shr 8) and 0xff) / 255.0f,
            (color and 0xff) / 255.0f,
            1.0f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        rendering = true
        renderer.markDirty()
        for (reflection in reflections) {
            val target = reflection.target
            // The mirror line is the target's pivot y plus the item's offset, taken into global
            // coordinates.
            val offset1 = Vec2(0f, target.pivotY + reflection.offset)
            target.localToGlobal(offset1, offset1)
            val y = offset1.data[1]
            val matrix = Matrix3Utils.identity3()
            Matrix3Utils.resetTransform2d(matrix)
            // Flips y around the mirror line and squashes it by the item's scale: y' = y + scale *
            // (y - p). With y = 100 and scale 1, a point at 80 maps to 120.
            matrix[2] = 0f
            matrix[4] = -reflection.scale
            matrix[5] = (1 + reflection.scale) * y
            val clip = target.worldClipRect
            // The clip rectangle is mirrored about y. With y 100, clip y 60 and height 30, top is
            // 140 and bottom is 110, so the copy spans 110 to 140.
            val top = y + (y - clip.y)
            val bottom = y + (y - (clip.y + clip.height))
            val clipCopy = Rect2().apply {
                copyFrom(clip)
                this.y = bottom
                height = top - bottom
            }
            renderer.transformMatrix = matrix
            renderer.drawBuffer = clipCopy
            renderer.renderObject(target)
            // Restored after each item so the next item, and later normal rendering, start without
            // a flip or clip.
            renderer.transformMatrix = null
            renderer.drawBuffer = null
        }
        renderer.clearDirty()
        rendering = false
        // Unbound so that later rendering no longer targets this buffer.
        frameBuffer.unbind()
    }

    override fun doDispose() {
        reflectionTexture?.dispose()
        reflectionBuffer?.release()
    }

    /**
     * The size is captured now. A resize before or after the queued creation queues updateBuffers,
     * which resizes to the renderer's size at that time.
     */
    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        val manager = renderer.textureManager
        val w = renderer.width
        val h = renderer.height
        renderer.queuePreFrame { createReflectionTexture(manager, w, h) }
        renderer.resizeEvent.add(::onRendererResize)
        renderer.onStop.add(::onSurfaceDropped)
    }

    /**
     * Only the listeners are removed here; the buffers are kept unless disposal on removal is set.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        renderer.resizeEvent.remove(::onRendererResize)
        renderer.onStop.remove(::onSurfaceDropped)
        if (disposeOnRemove && !isDisposed) {
            dispose()
        }
    }

    fun addReflection(reflection: ReflectionItem) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: ReflectionItem) {
        reflections.remove(reflection)
    }

    /**
     * offset moves the mirror line below the target's pivot, and scale squashes the mirrored
     * image. offset is open so subclasses can supply their own.
     */
    open class ReflectionItem(val target: DisplayObject) {
        open val offset = 0f
        var scale = 1f
    }
}
