/*
 * Downloads a landscape's sprite-tree zip and loads it onto the renderer's thread. Each run, the
 * first one and every retry, adds a ThreadSwitchTask that builds a LoadTask on the main thread.
 * LoadTask waits out any file-purge timeout, runs LandscapeDownloadTask2 and, after a successful
 * download, a SpriteTreeDiskLoadTask switched onto the renderer's thread controller. On success
 * the loaded sprite tree is copied onto this task and loadedSignal emits. With debug flags on, a
 * shared map keyed by zip url flags two loads of the same file for the same renderer running in
 * parallel.
 */
package landscape2

import runtime.Clock
import debug.DebugFlags
import app.analytics.Logger
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.file.DirectoryPath
import rs.core.file.FilePurgeManager
import rs.core.file.StorageRoots
import rs.core.formatStackTrace
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

class SpriteTreeDownloadTask(
    val landscape: Landscape,
    val fileName: String,
    private val version: Int,
    dirUrl: String,
    dirPath: String
) : SpriteTreeLoadTask(landscape.getRenderer()) {
    /**
     * When nonzero it is appended to the zip url as a query string.
     */
    private var urlVersion = 0
    private val primaryDir: DirectoryPath
    private var fallbackDir: DirectoryPath? = null
    private var mainThreadTask: ThreadSwitchTask? = null
    @JvmField
    var loadedSignal = FunctionSignal()
    /**
     * Passed to every SpriteTreeDiskLoadTask this task builds.
     */
    var attemptCount = 2
    /**
     * Filled only when debug flags are on and reported by a later parallel load of the same url.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    init {
        // Started here so the disk load task can later be switched onto this controller.
        renderer.threadController.start()
        this.primaryDir = DirectoryPath(StorageRoots.primary, dirPath)
        this.fallbackDir = StorageRoots.fallback?.let { root -> DirectoryPath(root, dirPath) }
        if (DebugFlags.enabled) {
            this.creationStack = RuntimeException()
            this.stageName = checkNotNull(renderer.stage).name
        }
        // Lets the user retry after an error; doRetry rebuilds the main-thread work for that.
        userCanRetryAfterError = true
    }

    // Resolved on first use, so a url version set after construction is still applied
    private val zipUrl: String by lazy {
        // For example fileName "sky", version 3 and dirUrl "d" give "d/sky_3.zip", and a url
        // version of 7 makes it "d/sky_3.zip?7".
        val zipFileName = "${fileName}_${version}.zip"
        val path = "${dirUrl}/${zipFileName}"
        if (urlVersion != 0) "${path}?${urlVersion}" else path
    }

    /**
     * Must be called before doInit or toString, since either one fixes the lazy zip url for good.
     */
    fun setUrlVersion(urlVersion: Int) {
        this.urlVersion = urlVersion
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.enabled) {
            // The debug entry is removed whatever the outcome, so a later load of the same url is
            // not reported as parallel.
            loadingTasks.remove(zipUrl)
        }
        // On cancel, a still-running main-thread task is cancelled too, so it stops its download.
        if (isCancelled) {
            val mainThreadTask = mainThreadTask
            if (mainThreadTask != null && mainThreadTask.isRunning) {
                print("Before mainThreadTask.cancel()")
                mainThreadTask.cancel()
            }
        }
        // Cleared so doRetry's running check only sees a task it added itself.
        mainThreadTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        // Throws if the renderer has no stage.
        val stage = checkNotNull(renderer.stage)
        if (DebugFlags.enabled) {
            creationStack = RuntimeException()
            stageName = stage.name
            val pendingTask = loadingTasks[zipUrl]
            // Only a pending task on the same renderer, compared by hash code, counts as a
            // parallel launch.
            if (pendingTask != null && pendingTask.renderer.hashCode() == renderer.hashCode()) {
                Logger.apply {
                    warn("stageName", stageName)
                    warn("zipUrl", zipUrl)
                    warn("pending.finished", pendingTask.isFinished.toString())
                    warn("pending.cancelled()", pendingTask.isCancelled.toString())
                    warn("pending.error", pendingTask.error.toString())
                    warn("renderer.hash", renderer.hashCode().toString())
                    warn("pending.renderer.hash", pendingTask.renderer.hashCode().toString())
                    pendingTask.creationStack?.let { stack ->
                        warn("pending.stack", formatStackTrace(stack, true))
                    }
                    recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
                }
            }
            loadingTasks[zipUrl] = this
        }
        val mainThreadTask = ThreadSwitchTask(Clock.mainThread(), MainTaskFactory())
        mainThreadTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + zipUrl
        mainThreadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // If the main-thread task is cancelled on its own, cancellation is passed up to
                // this task.
                if (!this@SpriteTreeDownloadTask.isCancelled && mainThreadTask.isCancelled) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        add(mainThreadTask)
        this.mainThreadTask = mainThreadTask
    }

    override fun doRetry(reload: Boolean) {
        // The old error is cleared before the new attempt starts.
        error = null
        // Refuses to start a second load while the previous main-thread task is still running.
        if (mainThreadTask?.isRunning ?: false) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        val factory = MainTaskFactory()
        // Reload becomes the download task's manual flag.
        factory.setReload(reload)
        val mainThreadTask = ThreadSwitchTask(Clock.mainThread(), factory)
        mainThreadTask.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + zipUrl
        add(mainThreadTask)
        this.mainThreadTask = mainThreadTask
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl
    }

    /**
     * Builder that ThreadSwitchTask calls to create the LoadTask; reload stays false unless set.
     */
    private inner class MainTaskFactory : TaskBuilder {
        private var reload = false

        fun setReload(reload: Boolean) {
            this.reload = reload
        }

        override fun build(): Task2 {
            return LoadTask(reload)
        }
    }

    private inner class LoadTask(private val reload: Boolean) : CompositeTask() {
        private var zipLoadTask: ThreadSwitchTask? = null

        /**
         * A pending purge timeout is run first and its finish callback starts the download;
         * otherwise the download starts at once.
         */
        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            val waitPurgeTask = createWaitPurgeTask()
            if (waitPurgeTask != null) {
                add(waitPurgeTask)
                return
            }
            addZipDownloadTask()
        }

        override fun doStart() {
            super.doStart()
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (this.isSuccess) {
                // On success the disk load task exists, because a successful download always adds
                // it.
                val diskTask = checkNotNull(zipLoadTask).getTarget() as SpriteTreeDiskLoadTask
                val spriteTree = diskTask.spriteTree
                this@SpriteTreeDownloadTask.spriteTree = spriteTree
                if (spriteTree == null) {
                    Logger.apply {
                        warn("diskLoadTask.error", diskTask.error?.toString())
                        warn("diskLoadTask.isSuccess", diskTask.isSuccess.toString())
                        warn("diskLoadTask.isStarted", diskTask.isStarted.toString())
                        recordException(
                            IllegalStateException("spriteTree is null, while isSuccess")
                        )
                    }
                }
                // Emits even when the sprite tree is null; that case is only logged.
                loadedSignal.emit(null)
            }
            zipLoadTask = null
        }

        /**
         * Returns null when the purge manager gives no timeout task; the download starts when the
         * timeout finishes, whatever its outcome.
         */
        private fun createWaitPurgeTask() =
            FilePurgeManager.instance.createTimeout()?.let { waitPurgeTask ->
                waitPurgeTask.onStartSignal.addFunctionDeferred { e ->
                    onPurgeStart(e as TaskEvent)
                }
                waitPurgeTask.onFinishCallback = object : Task2.FinishCallback {
                    override fun onFinish(event: TaskEvent) {
                        print("waitPurgeTask.onFinish()")
                        startZipLoad()
                    }
                }
                waitPurgeTask
            }

        private fun onPurgeStart(e: TaskEvent) {
            print("waitPurgeTask.onStart()")
        }

        private fun addZipDownloadTask() {
            // The purge manager is told this LoadTask is in progress before the download is added.
            FilePurgeManager.instance.addWatchedTask(this)
            val zipDownloadTask = LandscapeDownloadTask2(
                this@SpriteTreeDownloadTask.landscape,
                this@SpriteTreeDownloadTask.fileName,
                version
            )
            // The zip must contain fileName.png and fileName.bin.
            zipDownloadTask.requiredFiles = listOf("${fileName}.png", "${fileName}.bin")
            zipDownloadTask.manual = reload
            zipDownloadTask.onFinishCallback = finishListener
            add(zipDownloadTask)
        }

        private val finishListener = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val downloadTask = event.task as LandscapeDownloadTask2
                // A failed download adds nothing further.
                if (!downloadTask.isSuccess) {
                    return
                }
                // A disposed renderer ends the load with an error instead of loading onto it.
                if (renderer.isDisposed) {
                    errorFinish(RsError("error", "Error"))
                    return
                }
                // The disk load task is built only once switched onto the renderer's thread,
                // reading the downloaded file at dir/fileName with attemptCount attempts.
                val zipLoadTask = ThreadSwitchTask(
                    renderer.threadController,
                    object : TaskBuilder {
                        override fun build(): Task2 {
                            val task = SpriteTreeDiskLoadTask(
                                renderer,
                                "${downloadTask.dir.path}/${downloadTask.fileName}",
                                attemptCount
                            )
                            task.setLoaded(this@SpriteTreeDownloadTask.isLoaded)
                            return task
                        }
                    }
                )
                add(zipLoadTask)
                // Kept so doFinish can read the loaded sprite tree from its target.
                this@LoadTask.zipLoadTask = zipLoadTask
            }
        }

        private fun startZipLoad() {
            addZipDownloadTask()
        }
    }

    companion object {
        /**
         * Shared by all instances and written only when debug flags are on.
         */
        private val loadingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }
}
