package rs.lib.mp.pixi

import android.opengl.GLES20
import app.render.gl.EglContextHolder
import app.render.gl.GlUtils
import app.render.gl.ShaderCache
import app.task.SoundManager
import app.time.DelayTimer
import app.time.TimelineController
import device.DeviceInfo
import rs.core.print
import rs.core.severe
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener
import rs.core.thread.ThreadController
import runtime.Clock
import java.lang.Runnable
abstract class PixiRenderer(@JvmField var name: String) {
    @JvmField
    var onStart = ActionSignal()
    @JvmField
    var onStop = ActionSignal()
    val drawEvent = ActionSignal()
    val resizeEvent = ActionSignal()
    @JvmField
    var renderRequestEvent = ActionSignal()
    @JvmField
    var frameEndEvent = ActionSignal()

    val projectionMatrix = Matrix3Utils.identity4()

    fun getTextureManager(): MpTextureManager = textureManager

    @get:JvmName("textureManagerValue")
    val textureManager: MpTextureManager by lazy {
        createTextureManager()
    }
    private val timer by lazy { DelayTimer(2000L, 1) }

    @JvmField
    val timeline = TimelineController()

    val frameStats = FrameStats()

    /**
     * The frame ticker: onTick is emitted with the frame delta on each updateFrame.
     */
    val ticker: TimelineController
        get() = timeline
    @JvmField
    var speed = 1f
    private val preFrameTasks = arrayListOf<() -> Unit>()
    private val postFrameTasks = arrayListOf<() -> Unit>()
    private var targetFps = 50
    @get:JvmName("displayListValue")
    var displayList = ShaderCache()
        private set

    fun getDisplayList(): ShaderCache = displayList
    val shaderCache: ShaderCache
        get() = displayList
    @get:JvmName("shaderManagerValue")
    val shaderManager: ShaderCache
        get() = displayList
    val shaderRegistry: ShaderCache
        get() = displayList
    val shaderRepo: ShaderCache
        get() = displayList
    private var lastTimestamp = -1L
    private var renderRequested = false
    private var camera: SoundManager? = null
    var dirty = false
        private set
    val isDirty: Boolean
        get() = dirty
    var transformMatrix: FloatArray? = null
    var drawBuffer: Rect2? = null
    @get:JvmName("initializedValue")
    @set:JvmName("setInitializedValue")
    var initialized = false

    fun isInitialized(): Boolean = initialized

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    /**
     * Around the rebuild of GL state after a new surface: textures and the batch are made again
     * between the two.
     */
    val onSurfaceInitStart = ActionSignal()

    val onSurfaceInitFinish = ActionSignal()
    private var _threadController: ThreadController? = null

    var threadController: ThreadController
        @JvmName("threadControllerValue") get() = checkNotNull(_threadController) { "threadController is not set" }
        @JvmName("setThreadControllerValue") protected set(value) {
            _threadController = value
        }

    fun getThreadController(): ThreadController = threadController

    fun threadController(): ThreadController = threadController

    protected fun setThreadController(value: ThreadController) {
        threadController = value
    }
    private var _stage: RenderStage? = null

    var stage: RenderStage
        @JvmName("stageValue") get() = checkNotNull(_stage) { "stage is not set" }
        @JvmName("setStageValue") set(value) {
            _stage = value
        }

    fun getStage(): RenderStage = stage

    fun stage(): RenderStage = stage

    fun setStage(value: RenderStage) {
        stage = value
    }
    @get:JvmName("activeValue")
    @set:JvmName("setActiveValue")
    var active = false

    fun isActive(): Boolean = active

    val isActive: Boolean
        @JvmName("isActiveValue") get() = active

    fun setActive(value: Boolean) {
        active = value
        // The frame ticker runs while the renderer is active; an inactive timeline gives 0 ms.
        timeline.setActive(value)
    }

    // Requests a render when the delay timer fires
    private val stageListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            setRenderRequested(true)
        }
    }
    private var _renderBatch: SpriteBatch? = null

    var renderBatch: SpriteBatch
        @JvmName("renderBatchValue") get() = checkNotNull(_renderBatch) { "renderBatch is not set" }
        @JvmName("setRenderBatchValue") protected set(value) {
            _renderBatch = value
        }

    fun getRenderBatch(): SpriteBatch = renderBatch

    protected fun setRenderBatch(value: SpriteBatch) {
        renderBatch = value
    }
    private var qualityCheck: EglContextHolder? = null
    var width = 0
        private set
    var height = 0
        private set
    @get:JvmName("isDisposedValue")
    var isDisposed = false
        private set

    fun isDisposed(): Boolean = isDisposed
    private var lastFrameTime = 0L
    private var pauseStartTime = 0L
    private var totalPauseTime = 0L
    private var fpsTimer = 0
    private var frameCount = 0
    private var frameInterval = 0L
    var glFrameCount = 0
    var fps = 0
        private set

    init {
        Clock.mainThreadController().remove { timer.tickEvent.addListenerNow(stageListener) }
    }

    /**
     * Clears queued tasks without running them and detaches the timer listener, so no further
     * render request comes from the timer.
     */
    /**
     * Disposes the renderer; subclasses release their GL objects here too.
     */
    open fun dispose5() {
        dispose()
    }

    open fun dispose() {
        preFrameTasks.clear()
        postFrameTasks.clear()
        timeline.release()
        isDisposed = true
        timer.tickEvent.remove(stageListener)
        displayList.dispose()
    }
    abstract fun shouldDispatchDraw(): Boolean
    /**
     * Ready when the device needs no GL context, or when a quality check exists and reports a
     * context.
     */
    val isReady: Boolean get() = !DeviceInfo.requiresGlContext() || qualityCheck?.isNoContext == false
    abstract fun onInitialize()
    fun onIdle() {}
    // The thread, not its registered controller: a looper thread that draws the frames keeps its own.
    private val isOnGlThread: Boolean get() = threadController.isCurrentThread
    /** True on the renderer's GL thread once the surface is set up, where GL calls may be made. */
    val isGlContextBound: Boolean get() = initialized && isOnGlThread
    fun getShaderManager(): ShaderCache = displayList
    /** Reports any GL error raised since the last check, tagged with where it was seen. */
    fun checkpoint(where: String) {
        GlUtils.checkError(where)
    }
    val batchSize get() = renderBatch.batchSize
    val batchCount get() = renderBatch.batchCount
    /**
     * Divides by 1024 twice, the first division in integer arithmetic, so the result is in
     * megabytes.
     */
    val memoryUsageMb: Double get() = textureManager.generation / 1024 / 1024.0

    private var screenTexture: MpTexture? = null

    /**
     * The screen as a texture at the renderer's size: made on first use (on the GL thread); at the
     * end of each frame it is resized to a changed viewport and the frame just drawn is copied
     * into it.
     */
    fun getScreenTexture(): MpTexture {
        screenTexture?.let { return it }
        val texture = MpTexture("screen texture", textureManager, width, height, 4, 28, 0)
        screenTexture = texture
        frameEndEvent.add {
            texture.resize(width, height)
            texture.bindToUnit(0)
            GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, texture.getWidth(), texture.getHeight())
        }
        return texture
    }

    fun renderObject(dob: DisplayObject) {
        if (dob.isWorldVisible) {
            renderBatch.drawObject(dob)
        }
        renderBatch.flush()
    }

    private var paused = false

    fun setPaused(value: Boolean) {
        Clock.mainThreadController().assertThread()
        print("MpPixiRenderer.pauseChange($value)")
        if (value) {
            pauseStartTime = Clock.currentTimeMs()
        } else {
            // Resuming cancels any pending request and the wake timer started while paused.
            renderRequested = false
            timer.stop()
            // A resume without a recorded pause start adds nothing to totalPauseTime.
            if (pauseStartTime != 0L) {
                totalPauseTime += Clock.currentTimeMs() - pauseStartTime
            }
            print("totalPauseTime=$totalPauseTime")
            if (totalPauseTime < 0L) {
                severe("negative totalPauseTime=$totalPauseTime")
            }
        }
        paused = value
    }

    private var sleepCount = 0

    /**
     * Counted sleep: the first request pauses the renderer, and it wakes when every request has
     * been released (a wallpaper sleeps while hidden and while its animation is off). Callable on
     * any thread; the pause itself is set on the main thread.
     */
    @Synchronized
    fun requestSleep() {
        sleepCount++
        if (sleepCount == 1) Clock.mainThread.post { setPaused(true) }
    }

    @Synchronized
    fun releaseSleep() {
        if (sleepCount == 0) return
        sleepCount--
        if (sleepCount == 0) Clock.mainThread.post { setPaused(false) }
    }

    fun setViewport(width: Int, height: Int) {
        // An unchanged size returns early, so no resize event and no GL viewport call happen.
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        val p = projectionMatrix
        // Orthographic pixel-to-clip mapping with y flipped: for width 800, x = 0 maps to -1 and x
        // = 800 maps to +1; y = 0 maps to +1.
        p[0] = 2f / width
        p[5] = -2f / height
        p[12] = -1f
        p[13] = 1f

        stage.setSize(width, height)
        GlUtils.glViewport(0, 0, width, height)
        resizeEvent()
    }

    fun setCamera(value: SoundManager?) {
        camera = value
    }

    fun setTargetFps(value: Int) {
        if (targetFps == value) return
        targetFps = value
        // Integer milliseconds per frame, truncated: 50 fps gives 20, 60 fps gives 16.
        frameInterval = (1000f / value).toLong()
    }

    fun setQualityCheck(qualityCheck: EglContextHolder?) {
        this.qualityCheck = qualityCheck
    }

    fun setRenderRequested(renderRequested: Boolean) {
        this.renderRequested = renderRequested
    }

    fun markDirty() {
        dirty = true
    }

    protected fun resetGl() {
        GlCapabilities.reset()
        glFrameCount = 0
    }

    fun assertGlThread(from: String) {
        if (!isOnGlThread) throw RuntimeException("$from Wrong GL thread")
    }

    /**
     * Runs at once only on the GL thread with the context ready; otherwise the task waits in the
     * pre-frame queue for the next updateFrame.
     */
    fun runOnRenderThread(lambda: () -> Unit) {
        if (isOnGlThread && isReady) {
            lambda()
        } else {
            threadController.remove {
                preFrameTasks.add(lambda)
            }
        }
    }

    fun postRunnable(runnable: Runnable) {
        queuePostFrame {
            runnable.run()
        }
    }

    fun queuePostFrame(lambda: () -> Unit) {
        threadController.remove {
            postFrameTasks.add(lambda)
        }
    }

    fun queuePreFrame(lambda: () -> Unit) {
        threadController.remove {
            preFrameTasks.add(lambda)
        }
    }

    fun updateFrame() {
        if (threadController.isDisposed) return
        if (qualityCheck == null) return

        // While paused with no pending request, the timer restarts so a render is still requested
        // when it fires.
        if (paused && !renderRequested && !timer.isRunning()) {
            timer.cancel()
            timer.start()
        }

        // A pending render request is consumed and announced instead of advancing a frame, so
        // timing and task queues wait until the next call.
        if (renderRequested) {
            renderRequested = false
            renderRequestEvent()
        } else {
            val currentTime = Clock.currentTimeMs()
            // On the first frame the clock baseline is set and the frame advances by zero, so
            // animations never jump by the time since startup.
            val deltaMsec = if (lastFrameTime == 0L) {
                lastFrameTime = currentTime - totalPauseTime
                timeline.startTime = currentTime - totalPauseTime
                0L
            } else {
                // Elapsed time excludes total paused time, so a resume does not replay the pause
                // as one huge step; a negative difference is clamped to zero.
                var deltaTime = currentTime - totalPauseTime - lastFrameTime
                if (deltaTime < 0L) {
                    deltaTime = 0L
                }
                lastFrameTime = currentTime - totalPauseTime

                // About once per second the frames counted so far become fps; for example, 50
                // frames at 20 ms each give fps = 50.
                fpsTimer = fpsTimer + deltaTime.toInt()
                if (fpsTimer >= 1000) {
                    fps = frameCount
                    frameCount = 0
                    fpsTimer = 0 // Reset the counter
                }
                frameCount++
                timeline.startTime = currentTime - totalPauseTime

                deltaTime

            }
            // Only tasks present before the loop run this frame; tasks added while running stay
            // queued for the next frame, and subList.clear drops exactly the ones that ran.
            val count = preFrameTasks.size
            if (count != 0) {
                for (i in 0..<count) {
                    val task = preFrameTasks[i]
                    task()
                }
                preFrameTasks.subList(0, count).clear()
            }

            frameStats.onFrame(deltaMsec)
            timeline.tick(deltaMsec)
            val s = requireNotNull(stage)
            textureManager.reset()
            s.frameUpdate(deltaMsec)

            renderBatch.render()
            // The same snapshot rule applies to post-frame tasks: they run after the batch has
            // rendered and before frameEndEvent.
            val postFrameCount = postFrameTasks.size
            if (postFrameCount != 0) {
                for (i in 0..<postFrameCount) {
                    val task = postFrameTasks[i]
                    task()
                }
                postFrameTasks.subList(0, postFrameCount).clear()
            }

            frameEndEvent()

            if (shouldDispatchDraw()) drawEvent()

            timeline.setCurrentTime(deltaMsec)
            threadController.clear()
        }
    }

    fun clearDirty() {
        dirty = false
    }

    fun clearTextures() {
        textureManager.invalidateTextures()
    }

    abstract fun createTextureManager(): MpTextureManager

    companion object

    /** The stage's scale: the size of a world unit in screen pixels. */
    val worldScale: Float
        get() = stage.scale

    /**
     * Set where content should show at once rather than fade in (screenshots, tests); content
     * shown while the renderer is paused is not faded either, as no frame would show the fade.
     */
    var fadeDisabled = false

    fun isFadeDisabled(): Boolean = fadeDisabled || paused

    /**
     * Actions run once, after the next frame is drawn, and are then dropped: a view asks here to
     * start its work once the renderer draws.
     */
    val onRender = RenderActions()

    class RenderActions {
        private val actions = ArrayList<() -> Unit>()

        fun addCallback(f: () -> Unit) {
            if (!actions.contains(f)) actions.add(f)
        }

        fun has(f: () -> Unit): Boolean = actions.contains(f)

        fun remove(f: () -> Unit) {
            actions.remove(f)
        }

        internal fun run() {
            if (actions.isEmpty()) return
            val list = ArrayList(actions)
            actions.clear()
            for (f in list) f()
        }
    }

    init {
        frameEndEvent.add { onRender.run() }
    }
}
