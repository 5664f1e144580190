/*
 * Adapts PixiRenderer to GLSurfaceView's renderer callbacks. onSurfaceCreated builds a SpriteBatch
 * and records the GL and EGL contexts; only the first creation also makes the thread controller
 * and the stage. The next onSurfaceChanged clears textures and rebuilds render state between the
 * surface-init signals. onDrawFrame hands each frame to updateFrame, and dispose5 tears down the
 * stage, the batch, the texture manager and the thread controller, in that order.
 */
package app.android

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLSurfaceView
import runtime.Clock
import app.render.gl.EglContextHolder
import app.render.gl.GlUtils
import rs.core.thread.GlThreadController
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import app.analytics.Logger
import rs.core.p
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.SpriteBatch

open class AndroidPixiRenderer(
    name: String,
    private val glSurfaceView: GLSurfaceView,
    private val stageBuilder: RenderStage.StageFactory
) : PixiRenderer(name), GLSurfaceView.Renderer {
    /**
     * Set by each onSurfaceCreated and cleared by the first onSurfaceChanged after it, so only
     * that call does the full reset; later size changes only move the viewport.
     */
    private var surfaceCreated: Boolean = true
    /**
     * Holds the GL10 of the latest onSurfaceCreated; finding it already set there is logged as a
     * lost context.
     */
    var glContext: GL10? = null

    override fun createTextureManager(): MpTextureManager {
        return BitmapManager(this)
    }

    override fun dispose5() {
        if (isDisposed()) return

        super.dispose5()

        // The stage is disposed before the render batch, and only while active; a batch that is
        // already disposed at this point fails the check.
        if (isActive()) {
            getStage().dispose()
            if (getRenderBatch().isDisposed()) {
                throw IllegalStateException("Check failed.")
            }

            p("before renderBatch.dispose()")
            getRenderBatch().dispose()
        }

        getTextureManager().dispose()
        // The thread controller is created only during initialization, so it is disposed only
        // then.
        if (isInitialized()) {
            getThreadController().dispose()
        }
    }

    /** Receives the GL errors of each frame while set (DebugFlags.glDebug). */
    private var debugLogger: ((String) -> Unit)? = null

    fun setDebugLogger(logger: ((String) -> Unit)?) {
        debugLogger = logger
    }

    override fun onDrawFrame(gl10: GL10?) {
        updateFrame()
        // With no logger set, the frame skips glGetError entirely; when one is set, a single error
        // code is read and reported per frame.
        val logger = debugLogger ?: return
        val error = android.opengl.GLES20.glGetError()
        if (error != android.opengl.GLES20.GL_NO_ERROR) logger("GL error $error in $name")
    }

    override fun onInitialize() {
        glSurfaceView.requestRender()
    }

    override fun onSurfaceChanged(gl10: GL10, width: Int, height: Int) {
        p("onSurfaceChanged()")
        if (!surfaceCreated) {
            setViewport(width, height)
            return
        }
        surfaceCreated = false
        clearTextures()
        onSurfaceInitStart.dispatch()
        resetRenderState()
        setViewport(width, height)
        onSurfaceInitFinish.dispatch()
        // The surface is ready for drawing: the GL view and the window's preload wait on this.
        onStart.dispatch()
    }

    override fun onSurfaceCreated(gl10: GL10, eGLConfig: EGLConfig) {
        p("AndroidPixiRenderer.onSurfaceCreated()")
        setRenderBatch(
            SpriteBatch(
                this,
                RsAndroidNative.instance
            )
        )
        if (glContext != null) {
            Logger.instance.logException(IllegalStateException("glContext lost"))
        }
        glContext = gl10
        surfaceCreated = true
        GlUtils.instance
        val eglGetCurrentContext: EGLContext = EGL14.eglGetCurrentContext()
        setQualityCheck(EglContextHolder(eglGetCurrentContext))
        // One-time setup: a later surface re-creation keeps the existing thread controller and
        // stage and only swaps the batch and the context.
        if (!isInitialized()) {
            setThreadController(GlThreadController(this.glSurfaceView))
            val threadController = getThreadController()
            val currentThreadName = Clock.currentThreadName()
            p("GL threadController created, value=" + threadController + ", currentThreadName=" + currentThreadName)
            setInitialized(true)
            setStage(stageBuilder.create(this))
        }
        setActive(true)
        resetGl()
    }

    /**
     * Empties the display list and replaces the render batch, disposing the old batch before the
     * new one is made.
     */
    private fun resetRenderState() {
        getDisplayList().clear()
        getRenderBatch().dispose()
        setRenderBatch(
            SpriteBatch(
                this,
                RsAndroidNative.instance
            )
        )
    }

    /**
     * Mode 0 is GLSurfaceView.RENDERMODE_WHEN_DIRTY, so draws are dispatched only when the view
     * renders on request.
     */
    override fun shouldDispatchDraw(): Boolean {
        return glSurfaceView.renderMode == 0
    }
}
