/*
 * Base GL surface view that runs a composite preload task when the GL surface is created, lets
 * subclasses add work to it, and after a successful preload builds an optional button HUD, lays it
 * out and follows stage resizes. At each renderer frame end it runs the subclass draw hook,
 * records frame statistics and, if a monitor TextView is set, posts formatted text to it on the
 * main thread. The HUD exists only if preloadXxhdpiUiAtlasTask was called before the preload
 * finished. Disposal cancels a still-running preload and removes the resize listener only if the
 * preload succeeded.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import resource.PathResourceLocator
import app.landscape.effects.AtlasLoader
import app.button.ButtonBar
import app.button.ControlRegistry
import app.button.RsButton
import landscape.YoStage
import layout.LayoutOptions
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.ui.LayoutContainer
import xd.UiSchemeController
import runtime.Clock
import yo.lib.gl.AppGlSurface

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : AppGlSurface(activity) {
    /**
     * Set only after a successful preload, the only point where the resize listener is added, so
     * doDispose uses it to decide whether to remove that listener.
     */
    protected var isGlPreloaded = false
    /**
     * A non-null value makes preload finish build the HUD and makes doLayout position it.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    /**
     * The monitor text is copied here, so it must fit in 128 chars or getChars throws.
     */
    protected val charArray = CharArray(128)
    /**
     * Assigned only when the HUD is built; doLayout returns early when uiAtlasTask is null, so it
     * is never read before assignment.
     */
    private lateinit var buttonContainer: LayoutContainer
    protected var monitorTextView: TextView? = null
    /**
     * Created in doGlSurfaceCreated; doDispose checks isInitialized because disposal can come
     * before the surface exists.
     */
    private lateinit var glPreloadTask: CompositeTask
    /**
     * Snapshots taken at each frame end, read later by the monitor formatters on the main thread.
     */
    protected var lastFps = 0
    protected var lastDrawCount = 0
    protected var lastTotalQuadCount = 0
    private val onResize = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }

    /**
     * Posting runs the subclass action on the main thread instead of the thread that reported the
     * press.
     */
    private val onAAction = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.getMainThread().post { doAAction() }
        }
    }

    private val onBAction = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Clock.getMainThread().post { doBAction() }
        }
    }

    /**
     * Gap is 8 scaled by density, for example densityScale 3 gives a gap of 24.
     */
    private fun doCreateButtonContainer(): LayoutContainer {
        val theme = getStage().getUiManager()
        val layoutOptions = LayoutOptions().apply {
            setGap(theme.densityScale * 8)
        }
        return LayoutContainer(layoutOptions).also {
            doFillButtons(it)
        }
    }

    private fun doCreateHud(): DisplayObjectContainer {
        return doCreateButtonContainer().also {
            buttonContainer = it
        }
    }

    private fun layout() {
        doLayout()
    }

    /**
     * Runs on the renderer's frame-end event, so the statistics describe the frame just finished.
     */
    private fun onDrawFrame() {
        doDrawFrame()
        lastFps = renderer.fps
        lastDrawCount = renderer.getDrawCount()
        lastTotalQuadCount = renderer.getTotalQuadCount()
        if (monitorTextView == null) return
        // The TextView is touched only on the main thread, and the text is formatted there as
        // well.
        Clock.getMainThread().post {
            val text = doFormatMonitor()
            text.getChars(0, text.length, charArray, 0)
            monitorTextView?.text = text.toString()
        }
    }

    private fun onGlPreloadFinish(event: TaskEvent) {
        // A failed preload leaves isGlPreloaded false, adds no HUD and no resize listener.
        if (!event.task.isSuccess) return
        isGlPreloaded = true
        val uiAtlasTask = uiAtlasTask
        if (uiAtlasTask != null) {
            getStage().getUiManager().properties = UiSchemeController.buildAlternateScheme()
            val hud = doCreateHud()
            getStage().addChild(hud)
        }
        doGlPreloadFinish()
        // Lays out once before subscribing, so the first positions exist without waiting for a
        // resize.
        layout()
        getStage().sizeEvents.addListener(onResize)
    }

    protected open fun doCreateTheme(): ControlRegistry {
        return ButtonBar(getStage().getUiManager())
    }

    override fun doDispose() {
        if (this::glPreloadTask.isInitialized) {
            if (glPreloadTask.isRunning)glPreloadTask.cancel()
        }
        if (isGlPreloaded) {
            getStage().sizeEvents.removeListener(onResize)
        }
        super.doDispose()
    }

    protected open fun doDrawFrame() {

    }

    /**
     * Memory is floored to one decimal, for example 45.67 MB gives floor(456.7) / 10 = 45.6.
     */
    protected open fun doFormatMonitor(): StringBuilder {
        return StringBuilder().apply {
            setLength(0)
            append("FPS: " + lastFps + "  Draw count: " + lastDrawCount).append("\n")
            val memoryUsed =
                java.lang.Runtime.getRuntime().totalMemory() / (1024 * 1024.0) - java.lang.Runtime.getRuntime()
                    .freeMemory() / (1024 * 1024.0)
            val totalMemory = java.lang.Runtime.getRuntime().maxMemory() / (1024 * 1024.0)
            append("Memory: ")
            append(Math.floor(memoryUsed * 10.0) / 10.0F)
                .append("/")
                .append(Math.floor(totalMemory * 10.0) / 10.0F)
                .append(" MB")
        }
    }

    override fun doGlSurfaceCreated() {
        // Order matters: the subclass adds its subtasks to the composite before start is called.
        glPreloadTask = CompositeTask()
        renderer.frameEndEvent.add(this::onDrawFrame)
        glPreloadTask.setName("glPreload")
        glPreloadTask.setOnFinishCallbackFun(this::onGlPreloadFinish)
        doGlSurfaceCreated(glPreloadTask)
        glPreloadTask.start()
    }

    protected abstract fun doGlSurfaceCreated(loadTask: CompositeTask)

    protected open fun doGlPreloadFinish() {
    }

    protected open fun doLayout() {
        uiAtlasTask ?: return
        // For densityScale 2 the padding is 16, placing the container 16 from the stage's right
        // edge and 16 from its top.
        val padding = (8 * getStage().getUiManager().densityScale).toFloat()
        val buttonContainer = buttonContainer
        // Refresh comes first so the width used below reflects the current children.
        buttonContainer.refresh()
        val maxX = getStage().getWidth()
        buttonContainer.x = maxX - buttonContainer.width - padding
        buttonContainer.y = padding
    }

    private fun doFillButtons(buttonContainer: LayoutContainer) {
    }

    protected open fun doAAction() {
    }

    protected open fun doBAction() {
    }

    /**
     * Adds A then B; their presses reach doAAction and doBAction on the main thread.
     */
    protected fun fillABButtons(buttonContainer: LayoutContainer) {
        val aButton = RsButton().apply {
            initialize()
            onPress.addListener(onAAction)
            text = "A"
        }
        buttonContainer.addChild(aButton)

        val bButton = RsButton().apply {
            initialize()
            onPress.addListener(onBAction)
            text = "B"
        }
        buttonContainer.addChild(bButton)
    }


    /**
     * Fuller monitor text with two-decimal memory; the Total line adds the renderer's texture
     * memory to the floored heap total, for example 12 + floor(40.9) gives 52.
     */
    protected fun fullFormatMonitor(): StringBuilder {
        return StringBuilder().apply {
            setLength(0)
            append("FPS: ").append(lastFps).append("\n")
                .append("Draw count: ").append(lastDrawCount).append("\n")
                .append("Quad count: ").append(lastTotalQuadCount).append("\n")
            val memoryUsed =
                java.lang.Runtime.getRuntime().totalMemory() / (1024 * 1024.0) - java.lang.Runtime.getRuntime()
                    .freeMemory() / (1024 * 1024.0)
            val totalMemory = java.lang.Runtime.getRuntime().maxMemory() / (1024 * 1024.0)
            append("Memory: ").append(Math.floor(memoryUsed * 100.0) / 100.0F)
                .append("/").append(Math.floor(totalMemory * 100.0) / 100.0F).append(" MB")
                .append("\n").append("\n")
            append("App Texture Manager: ").append("" + renderer.memoryUsageMb).append(" MB")
                .append("\n")
                .append("Total: ")
                .append(Math.floor((renderer.memoryUsageMb + Math.floor(java.lang.Runtime.getRuntime().totalMemory() / (1024 * 1024.0)))) * 100.0 / 100.0F)
                .append(" MB")
        }
    }

    /**
     * Loads the xxhdpi UI atlas with dpi 4; its finish callback publishes the atlas on the YoStage
     * instance and installs the theme from doCreateTheme, and storing the task makes the preload
     * build the HUD.
     */
    protected fun preloadXxhdpiUiAtlasTask(): AtlasLoader {
        val textureAtlasLoadTask = AtlasLoader(renderer, PathResourceLocator("xxhdpi/ui.png"), PathResourceLocator("xxhdpi/ui.bin")).apply {
            this.dpi = 4
            this.setOnFinishCallbackFun {
                YoStage.getInstance().uiAtlas = uiAtlas
                getStage().getUiManager().layout = doCreateTheme()
            }
        }
        uiAtlasTask = textureAtlasLoadTask
        return textureAtlasLoadTask
    }
}

// The renderer's frame statistics under the names this view reads.

/** Draw calls of the last frame. */
private fun rs.lib.mp.pixi.PixiRenderer.getDrawCount(): Int = renderBatch.prevDrawCalls

/** Quads drawn in the last frame. */
private fun rs.lib.mp.pixi.PixiRenderer.getTotalQuadCount(): Int = renderBatch.prevQuadCount
