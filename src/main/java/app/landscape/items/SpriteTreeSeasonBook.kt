/*
 * Loads the sprite tree for the landscape's current season, from local storage or from the appdata
 * server, and swaps it into the part's display object when the load finishes. The pair
 * loadingSeasonId and seasonLoadTask describes the load in flight, while seasonId and spriteTree
 * hold the last loaded result. completeSeasonLoad moves a finished load from the first pair to the
 * second. While no tree is shown, a tinted stub fills the view, and attachSpriteTree fades the new
 * tree in over it before the stub is removed. Loads start on the renderer's onStart, on attach, on
 * a season change or through the preload task, and each started load is counted on the landscape
 * until it finishes.
 */
package app.landscape.items

import app.analytics.Logger
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.file.PathUtils
import rs.core.file.StorageRoots
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import landscape2.Landscape
import landscape2.SpriteTreeDownloadTask
import app.seasons.SeasonMap
import runtime.Clock
import debug.DebugFlags
import app.time.DelayTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

abstract class SpriteTreeSeasonBook(name: String) : SeasonBook(name) {
    private var landscapeVersion = 0
    private var landscapeDir: String? = null
    private var subPath: String? = null
    private var spriteTree: SpriteTree? = null
    private var loadingSeasonId: String? = null
    private var seasonLoadTask: SpriteTreeLoadTask? = null
    private var landscapeStub: ColorTintedItem? = null
    private var fadeTimer: DelayTimer? = null
    private var fadeAlpha = 0f
    private var loadOnAttach = false
    private var seasonLoadStarted = false
    private var preloadEnabled = false

    // 1 - season files are read from local storage, 2 - season files are downloaded from the appdata server
    private var fileResidence = 1

    @JvmField
    protected var landscapeStubEnabled = true

    @JvmField
    protected var spriteTreeAttached = false

    private val visibilityCallback: () -> Unit = {
        handleVisibilityChange()
    }

    private val seasonLoadStartListener: (TaskEvent) -> Unit = { event -> onSeasonLoadStarted(event) }

    private val seasonLoadFinishListener = object : Task2.FinishCallback {
        // A finish without a recorded start is only reported; the landscape's request counter is
        // still decremented.
        override fun onFinish(e: TaskEvent) {
            if (!seasonLoadStarted) {
                severe("Season load start is not recorded, path=$path")
            }
            seasonLoadStarted = false
            completeSeasonLoad(this)
            landscape.decrementSeasonLoadRequests()
        }
    }

    /**
     * Called on the renderer's onStart. A load requested while detached is deferred to doAttach
     * through loadOnAttach.
     */
    private fun handleVisibilityChange() {
        if (this.attached) {
            this.startSeasonLoad()
        } else {
            this.loadOnAttach = true
        }
    }

    /**
     * Counts the request on the landscape only for a live part; a disposed part just logs.
     */
    private fun onSeasonLoadStarted(event: TaskEvent) {
        this.seasonLoadStarted = true
        if (this.disposed) {
            Logger.logException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
        } else {
            landscape.incrementSeasonLoadRequests()
        }
    }

    private fun applyFadeAlpha() {
        val requireContainer = ownContainer ?: throw IllegalStateException("Required value was null.")
        requireContainer.setAlpha(fadeAlpha)
    }

    /**
     * First checks that the task really ended, then unhooks it and clears the in-flight pair
     * before looking at success. An unsuccessful load therefore leaves the previous tree and
     * seasonId in place. A successful load on a disposed part only frees the new tree. Otherwise
     * the shown tree is detached and disposed, the new one is installed, and it is put on screen
     * only while attached.
     */
    private fun completeSeasonLoad(finishListener: Any) {
        val task = this.seasonLoadTask ?: throw IllegalStateException("Required value was null.")
        if (task.isRunning) {
            throw IllegalStateException("seasonLoadTask is running")
        }
        if (!task.isStarted) {
            throw IllegalStateException("seasonLoadTask was not started")
        }
        val newSeasonId = this.loadingSeasonId
            ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=" + finishListener)
        task.onStartSignal.disconnectFunction(this.seasonLoadStartListener)
        task.onFinishCallback = null
        this.seasonLoadTask = null
        this.loadingSeasonId = null
        if (!task.isSuccess) {
            return
        }
        val loadedTree = task.spriteTree ?: throw IllegalStateException("Required value was null.")
        if (this.disposed) {
            loadedTree.dispose()
            return
        }
        this.seasonId = newSeasonId
        if (attached) {
            clearSpriteTree()
        }
        getSpriteTree()?.dispose()
        setSpriteTree(loadedTree)
        // With preload enabled, the atlas texture key is marked as used in the landscape's loader
        // group.
        if (isPreloadEnabled()) {
            landscape.loaderGroup.markUsage(loadedTree.getBaseTexture().key)
        }
        val info = landscape.requireInfo()
        if (getSpriteTree() != null) {
            if (attached) {
                attachSpriteTree()
            }
            return
        }
        val id = info.id
        val error = task.error
        val success = task.isSuccess
        val cancelled = task.isCancelled
        throw IllegalStateException(
            "spriteTree is null, loadedSeasonId=" + newSeasonId + ", landscape=" + id + ", " +
                "task.error=" + error + ", task.isSuccess=" + success + ", task.isCancelled=" + cancelled
        )
    }

    private val fadeTimerListener: ObjectEventListener<DelayTimer> = object : ObjectEventListener<DelayTimer> {
        private fun tick(timer: DelayTimer) {
            val timer2 = this@SpriteTreeSeasonBook.fadeTimer ?: throw IllegalStateException("Required value was null.")
            // With the 16 ms timer from fadeIn, each tick adds 16/600 ≈ 0.027. Alpha passes 1 on
            // the 38th tick (38*16/600 ≈ 1.013), after about 0.6 s. It is then clamped to 1, the
            // timer is released and the stub is removed.
            this@SpriteTreeSeasonBook.fadeAlpha += timer2.getDelay() / 600.0f
            if (this@SpriteTreeSeasonBook.fadeAlpha > 1.0f) {
                this@SpriteTreeSeasonBook.fadeAlpha = 1.0f
                timer2.stop()
                timer2.tickEvent.unsubscribe(this)
                this@SpriteTreeSeasonBook.fadeTimer = null
                if (this@SpriteTreeSeasonBook.landscapeStub != null) {
                    this@SpriteTreeSeasonBook.removeLandscapeStub()
                }
            }
            this@SpriteTreeSeasonBook.applyFadeAlpha()
        }

        override fun onEvent(value: DelayTimer) {
            tick(value)
        }
    }

    private fun removeLandscapeStub() {
        val parent = dob as DisplayObjectContainer
        val stub = this.landscapeStub ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(stub)
        stub.dispose()
        this.landscapeStub = null
    }

    /**
     * Removes the old container only if it is still a child of dob, then leaves a fresh empty
     * container in its place, so hasContainer stays true. The sprite tree itself is not disposed
     * here.
     */
    private fun clearSpriteTree() {
        this.spriteTreeAttached = false
        onSpriteTreeDetached()

        this.fadeTimer?.let { fadeTimer2 ->
            fadeTimer2.stop()
            fadeTimer2.tickEvent.unsubscribe(this.fadeTimerListener)
        }
        this.fadeTimer = null

        ownContainer?.let { displayObject ->
            val parent = dob as DisplayObjectContainer
            if (displayObject.parent === parent) {
                parent.removeChild(displayObject)
            }
        }
        setContainer(DisplayObjectContainer())
    }

    /**
     * Takes everything after the first slash as the season id, so "d/winter" yields "winter".
     * "d/e/winter" yields "e/winter", which would itself have to be a season id. A path without a
     * slash throws.
     */
    private fun markFileUsage2(filePath: String) {
        val slashIndex = filePath.indexOf("/") + 1
        if (slashIndex == 0) {
            throw IllegalStateException("slash missing in path")
        }
        val extractSeasonId = filePath.substring(slashIndex)
        if (!SeasonMap.seasonIds.contains(extractSeasonId)) {
            Logger.warn("season", extractSeasonId)
            Logger.warn("filePath", filePath)
            throw IllegalStateException("File name is not a season")
        }
        // Usage lifetime in ms: 12 hours (43,200,000) with DebugFlags.shortUsage, otherwise 7 days
        // (604,800,000).
        val timeout = if (DebugFlags.shortUsage) 1000 * 60 * 60 * 12 else 1000 * 60 * 60 * 24 * 7
        YoModel.appdataRepo.markFileUsage(filePath, timeout.toLong())
    }

    /**
     * Runs after detach. Posting to the clock dispatcher defers the mark, and markFileUsageTask
     * drops it if the part was disposed meanwhile. Nothing is marked before any season has loaded.
     */
    private fun scheduleFileUsageMark() {
        val currentSeasonId = seasonId ?: return
        val path = AppdataServer.buildRelativePathForLandscapeResource("" + this.landscapeDir + "/" + currentSeasonId)
        Clock.getDispatcher().post {
            markFileUsageTask(path)
        }
    }

    private fun markFileUsageTask(path: String) {
        if (this.disposed) {
            return
        }
        markFileUsage2(path)
    }

    /**
     * Unconditional reload: drops the shown tree, puts up the stub if enabled, cancels any
     * in-flight load and starts one for the resolved season, even when it equals seasonId.
     */
    private fun startSeasonLoad() {
        val stage = getRenderer2()
        if (ownContainer != null) {
            clearSpriteTree()
        }
        if (this.landscapeStub == null && this.landscapeStubEnabled) {
            createLandscapeStub()
        }
        this.seasonLoadTask?.cancel()
        val newSeasonId = resolveSeasonId()
        this.loadingSeasonId = newSeasonId
        val task = createSeasonLoadTask(stage, newSeasonId)
        task.start()
        this.seasonLoadTask = task
    }

    /**
     * Used on attach and on season changes. An in-flight load for the same season is kept, and one
     * for another season is cancelled. Nothing starts if the loaded season already matches. For
     * example, with summer loaded and winter loading, a switch back to summer cancels the winter
     * task and starts nothing.
     */
    private fun startSeasonLoadIfChanged() {
        val newSeasonId = resolveSeasonId()
        val existingSeasonId = this.loadingSeasonId
        if (existingSeasonId != null) {
            if (existingSeasonId == newSeasonId) {
                return
            }
            val oldTask = this.seasonLoadTask ?: throw IllegalStateException("Required value was null.")
            oldTask.cancel()
            this.seasonLoadTask = null
        }
        if (seasonId == newSeasonId) {
            return
        }
        val stage = getRenderer2()
        if (this.seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=$newSeasonId")
        }
        this.loadingSeasonId = newSeasonId
        val task = createSeasonLoadTask(stage, newSeasonId)
        task.start()
        this.seasonLoadTask = task
    }

    /**
     * The stub spans the full view width from one view-scale unit above topY, with height bottomY
     * - topY.
     */
    private fun createLandscapeStub() {
        if (this.landscapeStub != null) {
            throw RuntimeException("landscapeStub is not null")
        }
        val stub = ColorTintedItem(getView())
        val topY = getView().topY
        (dob as DisplayObjectContainer).addChild(stub)
        stub.setY(topY - getViewScale() * 1.0f)
        stub.setWidth(getView().widthPx)
        stub.setHeight(getView().bottomY - topY)
        this.landscapeStub = stub
    }

    /**
     * The tree's root becomes the part's container. A fade runs only when a stub is present, that
     * is, when the tree replaces the placeholder.
     */
    private fun attachSpriteTree() {
        this.spriteTreeAttached = true
        val tree = this.spriteTree ?: throw IllegalStateException("Required value was null.")
        val root = tree.getRoot() ?: throw IllegalStateException("Required value was null.")
        (dob as DisplayObjectContainer).addChild(root)
        setContainer(root)
        if (this.landscapeStub != null) {
            fadeIn()
        }
        onSpriteTreeAttached()
    }

    /**
     * Prepares the load without starting it and returns it wrapped in a TimeoutTask of 2000 ms.
     * Completion still goes through seasonLoadFinishListener. Must not be called while another
     * load is in flight.
     */
    protected override fun doCreatePreloadTask(): Task2 {
        val stage = getRenderer2()
        val newSeasonId = resolveSeasonId()
        if (this.seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=$newSeasonId")
        }
        this.loadingSeasonId = newSeasonId
        val loadTask = createSeasonLoadTask(stage, newSeasonId)
        this.seasonLoadTask = loadTask
        val timeoutTask = TimeoutTask(2000L, loadTask)
        timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
        return timeoutTask
    }

    fun isPreloadEnabled(): Boolean {
        return this.preloadEnabled
    }

    fun setPreloadEnabled(value: Boolean) {
        this.preloadEnabled = value
    }

    /**
     * For example, base dir "b", subPath "s" and season "winter" give "b/s/winter", or "b/winter"
     * without a subPath. The landscape's assetsUrl stands in when getBaseDir returns null.
     */
    private fun buildSeasonPath(seasonId2: String): String {
        val baseDir = getBaseDir() ?: landscape.assetsUrl
        val pathWithSubPath = if (subPath != null) "$baseDir/$subPath" else baseDir
        return "$pathWithSubPath/$seasonId2"
    }

    private fun createLocalSeasonTask(stage: PixiRenderer, seasonId2: String): SpriteTreeDiskLoadTask {
        val diskPath = buildSeasonPath(seasonId2)
        val dir = PathUtils.dirOf(diskPath)
        // Checks for the season's atlas image ("b/s/winter.png" for the path above) and falls back
        // to the summer files when it is missing.
        val atlasPath = if (StorageRoots.exists("$dir/$seasonId2.png")) {
            diskPath
        } else {
            buildSeasonPath("summer")
        }
        return SpriteTreeDiskLoadTask(stage, atlasPath, 4)
    }

    private fun queueLoadTask(task: SpriteTreeDownloadTask, event: TaskEvent) {
        landscape.addTask(task)
    }

    /**
     * Downloads from the landscape's directory on the appdata server with up to 12 attempts. It
     * marks the file as used once loaded, and on start queues the task on the landscape.
     */
    private fun createAppdataLoadTask(stage: PixiRenderer, seasonId2: String): SpriteTreeLoadTask {
        val url = AppdataServer.LANDSCAPE_ROOT_URL + "/" + this.landscapeDir
        val markUsagePath = AppdataServer.buildRelativePathForLandscapeResource("" + this.landscapeDir + "/" + seasonId2)
        val task = SpriteTreeDownloadTask(landscape, seasonId2, this.landscapeVersion, url, "appdata/landscape/" + this.landscapeDir)
        task.attemptCount = 12
        task.loadedSignal.addListenerDeferred(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                markFileUsage2(markUsagePath)
            }
        })
        task.onStartSignal.addFunctionDeferred { event ->
            queueLoadTask(task, event as TaskEvent)
        }
        return task
    }

    private fun createSeasonLoadTask(x: PixiRenderer, seasonId2: String): SpriteTreeLoadTask {
        val task = when (this.fileResidence) {
            1 -> createLocalSeasonTask(x, seasonId2)
            2 -> createAppdataLoadTask(x, seasonId2)
            else -> throw IllegalStateException("Unexpected fileResidence=$fileResidence")
        }
        // Every load task, local or remote, reports its start and finish to this part. setLoaded
        // follows the preload flag.
        task.setLoaded(this.preloadEnabled)
        task.onStartSignal.connectFunction(this.seasonLoadStartListener)
        task.onFinishCallback = this.seasonLoadFinishListener
        return task
    }

    /**
     * Subscribes before attach so that a renderer onStart reloads the season; doDetach
     * unsubscribes.
     */
    protected override fun doBeforeAttach() {
        getRenderer2().onStart.connectFunction(this.visibilityCallback)
    }

    /**
     * A load deferred by handleVisibilityChange runs now. With no tree yet, only the stub is
     * shown. Otherwise the kept tree is shown at once and reloaded only if the season changed.
     */
    protected override fun doAttach() {
        if (this.loadOnAttach) {
            this.loadOnAttach = false
            startSeasonLoad()
            return
        }
        val tree = this.spriteTree
        if (tree == null) {
            if (this.landscapeStubEnabled) {
                createLandscapeStub()
            }
        } else if (tree.getRoot() == null) {
            val skippedSeasonId = this.seasonId
            val path = this.path
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$skippedSeasonId, path=$path")
        } else {
            attachSpriteTree()
            startSeasonLoadIfChanged()
        }
    }

    protected override fun doAfterDetach() {
        scheduleFileUsageMark()
    }

    /**
     * A running load is cancelled, while a finished one is only unhooked. The tree is disposed, so
     * the next attach starts again from the stub or a new load.
     */
    protected override fun doDetach() {
        getRenderer2().onStart.unsubscribe(this.visibilityCallback)
        this.seasonLoadTask?.let { task ->
            print("seasonLoadTask.isRunning()=" + task.isRunning)
            if (task.isRunning) {
                task.cancel()
            } else {
                task.onStartSignal.disconnectFunction(this.seasonLoadStartListener)
                task.onFinishCallback = null
            }
            this.seasonLoadTask = null
        }
        this.spriteTree?.dispose()
        this.spriteTree = null
        this.fadeTimer?.stop()
        this.fadeTimer?.tickEvent?.unsubscribe(this.fadeTimerListener)
        this.fadeTimer = null
        super.doDetach()
    }

    protected override fun doUpdateSeason() {
        startSeasonLoadIfChanged()
    }

    /**
     * Removes the placeholder and detaches the container; the tree disposal happens in doDetach or
     * completeSeasonLoad.
     */
    override fun doDispose() {
        if (this.landscapeStub != null) {
            removeLandscapeStub()
        }
        clearSpriteTree()
    }

    /**
     * Switches loads to the appdata server (fileResidence 2), using this landscape's directory and
     * the given version.
     */
    fun setNativeLandscape(info: Landscape, version: Int) {
        this.fileResidence = 2
        this.landscapeDir = AppdataServer.resolveNativeLandscapePath(info.requireInfo().id)
        this.landscapeVersion = version
    }

    fun setSubPath(subPath2: String?) {
        this.subPath = subPath2
    }

    override fun hasContainer(): Boolean {
        return ownContainer != null
    }

    /**
     * When the renderer reports shouldDispatchDraw, the tree is shown at full alpha at once and
     * the stub is removed. Otherwise alpha starts at 0 and a 16 ms timer raises it.
     */
    fun fadeIn() {
        val player = landscape.stage ?: throw IllegalStateException("Required value was null.")
        if (player.renderer.shouldDispatchDraw()) {
            if (this.landscapeStub != null) {
                removeLandscapeStub()
            }
            this.fadeAlpha = 1.0f
            applyFadeAlpha()
            return
        }
        this.fadeAlpha = 0.0f
        applyFadeAlpha()
        if (this.fadeTimer != null) {
            Logger.logException(IllegalStateException("seasonFadeInTimer != null"))
        }
        val delayTimer = DelayTimer(16L)
        delayTimer.tickEvent.addListenerNow(this.fadeTimerListener)
        delayTimer.start()
        this.fadeTimer = delayTimer
    }

    /**
     * Throws unless attached. Each call asks the current tree to create a display object for the
     * name.
     */
    override fun findSpriteByName(name: String?): DisplayObject? {
        if (!attached) {
            throw IllegalStateException("SeasonBook is not attached")
        }
        if (name == null) {
            return null
        }
        val tree = spriteTree ?: throw IllegalStateException("Required value was null.")
        return tree.createDisplayObject(name)
    }

    protected fun onSpriteTreeAttached() {
    }

    protected fun onSpriteTreeDetached() {
    }

    protected fun getSpriteTree(): SpriteTree? {
        return this.spriteTree
    }

    protected fun setSpriteTree(tree: SpriteTree?) {
        this.spriteTree = tree
    }

    companion object {
    }
}
