/*
 * Abstract display container that owns a landscape's part tree, its current view, the stage's
 * physics world and its lifecycle signals. setup() binds the context and info, resets physics,
 * runs the subclass doInit() and then initializes the parts. createPreloadTask() gathers the load
 * work. activate() attaches the parts and subscribes to info, context and stage-size changes, and
 * deactivate() removes those subscriptions in reverse order. Failed tasks reported through
 * contentWatcher are queued until completePendingTasks() notifies them. Most size and layout
 * values delegate to the current view, so they throw until setView() has supplied one.
 */
package landscape2

import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import landscape.YoStage
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import app.render.gl.Projection2
import runtime.Clock
import app.weather.precip.PrecipBox
import o6.NativeLibrary
import graphics.math.IntUtil
import rs.core.MpLogger
import rs.core.event.ActionSignal
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform

abstract class Landscape : DisplayObjectContainer() {
    /**
     * Width of the view in landscape units, the span of a water plane laid to the horizon.
     */
    val horizonCount: Float
        get() = requireView().viewWidth.toFloat()

    /**
     * Height of the view in landscape units; a water projection pivots this far below its top.
     */
    val viewPadding: Float
        get() = requireView().viewHeight.toFloat()

    var trackId: String? = null
    @get:JvmName("transformValue")
    @set:JvmName("setTransformValue")
    var transform: LandscapeTransform? = null
    /**
     * Counts outstanding season load requests. addSeasonLoadRequest() raises it,
     * removeSeasonLoadRequest() lowers it, and seasonSignal fires when it returns to zero.
     */
    private var seasonLoadRequestCounter = 0
    @get:JvmName("infoValue")
    var info: LandscapeInfo? = null
        set(value) {
            field = value
            threadController.checkThread()
        }
    lateinit var context: LandscapeContext
    /**
     * Set by subclasses through setRootSprite(); rootChild reads the atlas from it.
     */
    private var rootSprite: TextureAtlasLoadTask? = null
    var isActive = false
        private set
    /**
     * An equal value returns at once. A new value reaches rootPart, doPlayChange() and
     * playChangeSignal only between setup() and disposal; otherwise it is only stored.
     */
    @get:JvmName("isPlayValue")
    @set:JvmName("setPlayValue")
    var isPlay = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (isInitialized && !isDisposed) {
                rootPart.setPlay(value)
                doPlayChange(value)
                playChangeSignal.dispatch(null)
            }
        }
    /**
     * Changed only through setView(). requireView() and every property that delegates to the view
     * throw IllegalStateException while it is null.
     */
    @get:JvmName("viewValue")
    @set:JvmName("setViewValue")
    var view: LandscapeView? = null
        private set

    /**
     * Copied from info in setup(). getAssetsUrl() builds the assets url from it and returns null
     * when it is null.
     */
    @JvmField
    protected var localPath: String? = null
    var isInitialized = false
        private set
    /**
     * A PrecipBox that setup() creates and adds to rootPart after the parts are initialized;
     * deactivate() disposes it.
     */
    private var contextPart: PrecipBox? = null
    private var readySignal = ActionSignal()

    @JvmField
    var onFinishSignal = FunctionSignal()

    @JvmField
    var seasonSignal = ActionSignal()

    @JvmField
    var landscapeChangeSignal = ActionSignal()

    @JvmField
    var playChangeSignal = FunctionSignal()

    @JvmField
    var contextSignal = FunctionSignal()

    @JvmField
    var stateSignal = FunctionSignal()

    val loaderGroup: WallpaperColorsHolder = WallpaperColorsHolder()

    /**
     * Stays -1 until setViewSize() accepts a nonzero size; transitionDirection treats -1 as an
     * unknown size.
     */
    var viewWidth = -1
        private set
    var viewHeight = -1
        private set

    /**
     * Optional height. If not set, -1 is used.
     */
    var forcedHeight = -1

    /**
     * Failing task events reported by contentWatcher; completePendingTasks() empties it.
     */
    private var pendingTasks = ArrayList<TaskEvent?>()

    /**
     * Queues each error event, so hasPendingTasks() returns true until completePendingTasks()
     * drains the queue.
     */
    private val taskListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            pendingTasks.add(value)
            value.freeze()
        }
    }

    init {
        // The field already starts false, so this returns at the equality check before rootPart,
        // which is declared below, is touched.
        isPlay = false
    }

    /**
     * Root of the part tree; play state, layout, input, updates and context deltas all pass
     * through it.
     */
    @JvmField
    val rootPart = LandscapePart2(this)

    /**
     * Holds the landscape view.
     */
    val viewsPart = LandscapePart("views")

    init {
        // The views part is rootPart's first child, ahead of the PrecipBox that setup() adds
        // later.
        rootPart.add(viewsPart)
        name = "landscape"
    }

    /**
     * Tasks given to addTask() join this composite, and its error signal feeds pendingTasks
     * through taskListener.
     */
    val contentWatcher = CompositeTask()

    init {
        contentWatcher.name = "Landscape content watcher"
        contentWatcher.isWatcher = true
        contentWatcher.onErrorSignal.add(taskListener)
    }

    // Records the stack trace of the place where this landscape was created.
    private var creationTrace = Exception()

    /**
     * setView() registers this on the current view, so every view change is re-announced on
     * contextSignal.
     */
    private val viewChangeListener: () -> Unit = { contextSignal.dispatch(null) }

    /**
     * Added in activate() and removed in deactivate(). The casts assume each info event is a
     * DeltaEvent carrying a LandscapeInfoDelta; any other event throws ClassCastException.
     */
    private val infoChangeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val d = (value as DeltaEvent).delta as LandscapeInfoDelta
            onInfoChanged(d)
        }
    }

    /**
     * onInitialized() runs on every context delta, not only the first, and always before the parts
     * receive that delta.
     */
    private val contextDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val d = value.delta as UpdateDelta
            onInitialized()
            rootPart.onContextChange(d)
        }
    }

    private val stageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            rootPart.onStageResize()
        }
    }

    val landHeight: Int
        get() = requireView().landHeight

    val land: LandscapeContainer
        get() = requireView().land

    /**
     * Returns 0 while either size is -1, 1 when the width is smaller than the height, and 2
     * otherwise. For example, 1080x1920 gives 1, while 1920x1080 or a square 1000x1000 gives 2.
     */
    @get:JvmName("transitionDirectionValue")
    val transitionDirection: Int
        get() {
            if (viewWidth != -1 && viewHeight != -1) {
                return if (viewWidth < viewHeight) 1 else 2
            }
            return 0
        }

    // Named apart from the model a landscape may declare itself (MainLandscape's Sea).
    val contentModel: LandscapePart
        get() = requireView().model

    open val timestamp: Long
        get() = 0L

    val rootChild: TextureAtlas?
        get() = rootSprite?.atlas

    fun requireView(): LandscapeView = checkNotNull(view)

    /** The view the landscape's parts are laid out in. */
    val layoutRoot: LandscapeView
        get() = requireView()

    val landWidth: Int
        get() = requireView().landWidth

    @JvmName("getLandWidthValue")
    fun getLandWidth(): Int = landWidth

    /**
     * The cast throws if the stage is null or is not a YoStage.
     */
    fun getYoStage(): YoStage {
        return stage as YoStage
    }

    val yoStage: YoStage
        @JvmName("yoStageValue") get() = getYoStage()

    fun getInfo(): LandscapeInfo? = info

    fun isPlay(): Boolean = isPlay

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    fun getTransform(): LandscapeTransform? = transform

    fun setTransform(value: LandscapeTransform?) {
        transform = value
    }

    fun getTransitionDirection(): Int = transitionDirection

    fun getEffectiveHeight(): Int = effectiveHeight

    fun hasPendingTasks(): Boolean {
        return pendingTasks.size != 0
    }

    /**
     * Order matters here. isInitialized is set first, so play changes made during doInit() reach
     * rootPart. The stage must be set before resetPhysicsWorld(), which reads it through
     * getYoStage(), and info must be set before localPath is derived from it. doInit() runs before
     * rootPart.init(), so parts a subclass adds are initialized too.
     */
    fun setup(context: LandscapeContext, info: LandscapeInfo) {
        threadController.checkThread()
        isInitialized = true
        stage = context.stage
        this.context = context
        context.landscape = this
        this.info = info
        localPath = info.getLocalPath()
        resetPhysicsWorld()
        doInit()
        rootPart.init()
        readySignal.dispatch()
        val contextPart = PrecipBox(context)
        rootPart.add(contextPart)
        this.contextPart = contextPart
    }

    val isSeasonLoadRequested: Boolean
        get() = seasonLoadRequestCounter != 0

    /**
     * The landscape sees input first; parts receive the event only if onInputEvent() left it
     * unconsumed.
     */
    fun handleEvent(e: KeyEvent2) {
        onInputEvent(e)
        if (!e.consumed) rootPart.dispatchInputEvent(e)
    }

    fun refreshLayout() {
        rootPart.refreshLayout()
    }

    /**
     * Keeps visible children ordered from far to near. The loop skips hidden children and inserts
     * before the first visible child that is nearer than distance, or at the end if none is
     * nearer. A child with a pseudoZ uses pseudoZ divided by the projector's scale factor (1
     * without a projector) in place of distanceMeters. For example, visible distances 100, 50, 10
     * and a distance of 30 give index 2, before the 10.
     */
    fun addChildSortedByDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
        var i = 0
        val n = parent.children.size
        while (i < n) {
            val child = parent.getChildAt(i)
            if (!child.isVisible) {
                i++
                continue
            }
            var d = child.distanceMeters
            if (!child.pseudoZ.isNaN()) {
                var scaleFactor = 1f
                if (requireView().hasProjector()) {
                    scaleFactor = requireView().projector.scaleFactor
                }
                d = child.pseudoZ / scaleFactor
            }
            if (d < distance) {
                break
            }
            i++
        }
        parent.addChildAt(mc, i)
    }

    fun addChildByDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) =
        addChildSortedByDistance(parent, mc, distance)

    /**
     * Each call must match an earlier addSeasonLoadRequest(); an unmatched call throws with the
     * logger's log attached. seasonSignal fires only when the last request is removed.
     */
    fun removeSeasonLoadRequest() {
        seasonLoadRequestCounter--
        if (seasonLoadRequestCounter < 0) {
            throw RuntimeException(
                ("\n    seasonLoadRequestCounter < 0, log...\n    " + MpLogger.log + "\n    ").trimIndent()
            )
        }
        if (seasonLoadRequestCounter == 0) {
            seasonSignal.dispatch()
        }
    }

    fun addSeasonLoadRequest() {
        seasonLoadRequestCounter++
    }

    fun updateParts() {
        rootPart.update()
    }

    fun requireAssetsUrl(): String {
        return checkNotNull(getAssetsUrl())
    }

    /**
     * Disposes the part tree before the display children. The check throws if rootPart was already
     * disposed.
     */
    override fun doBeforeChildrenDispose() {
        val rootPart = rootPart
        check(!rootPart.isDisposed) { "rootPart is already disposed" }
        rootPart.dispose()
    }

    /**
     * Info is disposed here only when its thread controller is not the main one. The physics world
     * is destroyed after super.doDispose(), and the stage handle is reset to 0 so a later
     * resetPhysicsWorld() creates a new world.
     */
    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(taskListener)
        info?.let {
            if (it.threadController != Clock.getMainThreadController()) {
                it.dispose()
            }
        }

        super.doDispose()
        NativeLibrary.instance.physics.destroyWorld(getYoStage().physicsWorld)
        getYoStage().physicsWorld = 0L
    }

    protected open fun doPlayChange(play: Boolean) {}

    fun requireInfo(): LandscapeInfo {
        return checkNotNull(info)
    }

    /**
     * Creates or clears the physics world of the stage and adds a plane shape to it.
     */
    fun resetPhysicsWorld() {
        // A zero handle means the stage has no world yet, so one is created; otherwise the
        // existing world is cleared. Either way, a new body with a plane shape is added.
        val physicsApi = NativeLibrary.instance.physics
        if (getYoStage().physicsWorld == 0L) {
            getYoStage().physicsWorld = physicsApi.createWorld(9.8f, 0.02f)
        } else {
            physicsApi.clearWorld(getYoStage().physicsWorld)
        }
        physicsApi.addPlaneShape(physicsApi.createBody(getYoStage().physicsWorld, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f), 0f)
    }

    /**
     * A forcedHeight other than -1 wins; for example, a viewHeight of 1920 with a forcedHeight of
     * 1500 gives 1500.
     */
    @get:JvmName("effectiveHeightValue")
    val effectiveHeight: Int
        get() = if (forcedHeight == -1) viewHeight else forcedHeight

    var projector: Projection2
        get() = requireView().projector
        set(value) {
            requireView().projector = value
        }

    fun getRenderer(): PixiRenderer {
        val stage = stage
        return checkNotNull(stage).renderer
    }

    /**
     * Notifies the listeners of the collected failed tasks and clears the list.
     */
    fun completePendingTasks(success: Boolean, isCancelled: Boolean) {
        // The list is swapped out before the listeners run, so events queued during notification
        // go into the new list and are not iterated here. Null entries are skipped.
        if (pendingTasks.size == 0) return
        val list = pendingTasks
        pendingTasks = arrayListOf()
        val count = list.size
        for (i in 0 until count) {
            list[i]?.listener?.onChange(success, isCancelled)
        }
    }

    /**
     * The own tree's root becomes the view container before the parts attach, since their images
     * look up art in it. The info, context and stage listeners are added after onActivate().
     * requireInfo() and checkNotNull(stage) throw if setup() has not supplied them.
     */
    fun activate() {
        isActive = true
        ownTreeTask?.spriteTree?.let { requireView().setContainer(it.getRoot()) }
        prepareActivation()
        rootPart.attach()
        rootPart.attachDeferred()
        onActivate()
        requireInfo().onChange.add(infoChangeListener)
        context.onChange.add(contextDeltaListener)
        checkNotNull(stage).sizeEvents.add(stageListener)
    }

    fun addTask(task: Task2) {
        threadController.checkThread()
        contentWatcher.add(task)
    }

    /**
     * Set by a native landscape whose parts find their art by name in its own display tree
     * (`<dir>/summer`, summer the season tree's fallback): the tree loads with the preload and
     * its root becomes the view's container before the parts attach (their images need its
     * texture registered by then).
     */
    protected var hasOwnTree = false
    /**
     * Created by createPreloadTask() only when hasOwnTree is true; activate() uses its sprite tree
     * if loading produced one.
     */
    private var ownTreeTask: SpriteTreeDiskLoadTask? = null

    protected fun setRootSprite(value: TextureAtlasLoadTask?) {
        rootSprite = value
    }

    /**
     * Builds the preload task.
     */
    fun createPreloadTask(): Task2 {
        val result = CompositeTask()
        result.name = "Landscape preload, landscape=" + this
        if (hasOwnTree) ownTreeTask = SpriteTreeDiskLoadTask(getRenderer(), getDir() + "/summer", 4).also { result.add(it) }
        addPreloadTasks(result)
        val treeTask = rootPart.createTreePreloadTask()
        if (treeTask != null) result.add(treeTask)
        return result
    }

    /**
     * Undoes activate(): the listeners are removed, the PrecipBox is disposed and the parts detach
     * before onDeactivate() runs.
     */
    fun deactivate() {
        isActive = false
        requireStage().sizeEvents.remove(stageListener)
        context.onChange.remove(contextDeltaListener)
        requireInfo().onChange.remove(infoChangeListener)
        contextPart?.dispose()
        rootPart.detach()
        onDeactivate()
    }

    /**
     * Setting the same view does nothing. The old view leaves viewsPart and stops notifying
     * contextSignal. The new view is added only if viewsPart is not already its parent, and
     * landscapeChangeSignal fires after the swap.
     */
    fun setView(value: LandscapeView) {
        val old = view
        if (old === value) return
        if (old != null) {
            viewsPart.remove(old)
            old.onChange.removeCallback(viewChangeListener)
        }

        if (viewsPart !== value.parent) {
            viewsPart.add(value)
        }
        view = value
        value.onChange.addCallback(viewChangeListener)
        landscapeChangeSignal.dispatch()
    }

    protected open fun onActivate() {}

    /**
     * Lays the parts out for the size set by setViewSize().
     */
    fun applyViewSize() = refreshLayout()

    /**
     * Does not lay anything out; applyViewSize() must follow. An unchanged size returns at once. A
     * zero in either dimension is logged as severe and the old size is kept; for example,
     * setViewSize(1080, 0) leaves viewWidth and viewHeight as they were.
     */
    fun setViewSize(viewportWidth: Int, viewportHeight: Int) {
        if (IntUtil.isEqual(viewWidth, viewportWidth) && IntUtil.isEqual(viewHeight, viewportHeight)) return
        if (viewportWidth != 0 && viewportHeight != 0) {
            viewWidth = viewportWidth
            viewHeight = viewportHeight
            return
        }
        severe("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight=" + viewportHeight)
    }

    protected open fun prepareActivation() {}

    protected open fun addPreloadTasks(parent: CompositeTask) {}

    open fun captureShot(shotId: String, callback: () -> Unit) {
        callback()
    }

    protected open fun onDeactivate() {}

    open fun onTrackSelected(trackId: String) {}

    protected open fun onInfoChanged(delta: LandscapeInfoDelta) {}

    /**
     * If the subclass's canHandleAction() returns true, the action counts as handled and the parts
     * never see it.
     */
    fun performAction(name: String?) {
        if (canHandleAction(name)) return
        rootPart.performAction(name)
    }

    protected open fun onInputEvent(e: KeyEvent2) {}

    protected open fun onInitialized() {}

    protected open fun canHandleAction(name: String?): Boolean {
        return false
    }

    /**
     * Throws if the manifest declares no actions.
     */
    open fun getActionIds(): List<String> {
        val actions = checkNotNull(requireInfo().manifest.actions)
        return actions.ids
    }

    fun getAssetsUrl(): String? {
        val localPath = localPath
        return if (localPath != null) "assets://" + localPath else null
    }

    /** The landscape's folder: its assets url when it ships with the app, else "". */
    fun getDir(): String = getAssetsUrl() ?: ""

    /** The native spine manager the actors' skeletons load into; 0 where the landscape has none. */
    open fun getSpineManager(): Long = 0L

    /**
     * The stage y of the land's bottom edge is its y plus landHeight times its scale, truncated.
     * For example, y 100, landHeight 600 and scale 0.5 give 400.
     */
    open fun getBaseY(): Int {
        val dob = requireView().land.displayObject
        val y = dob.y + requireView().landHeight * dob.scale
        return y.toInt()
    }

    protected abstract fun doInit()

    companion object {
        private var sLoaded = false

        fun isLoaded(): Boolean {
            return sLoaded
        }
    }
}
