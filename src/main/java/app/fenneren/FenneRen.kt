/*
 * Loads a landscape's info and manifest as a chain of child tasks under the preload task that
 * addPreloadTasks builds. createMainTask runs on the clock thread and may first delete stale
 * cached files, then loads the manifest. manifestListener refreshes expiry and the server-version
 * check. landscapeInfoListener and postLoadListener then append the info sync and view preloads to
 * that same preload task, so preloadTask must be set before they fire. Remote landscapes get a
 * 2000 ms timeout, and disposal cancels an unfinished preload.
 */
package app.fenneren

import java.util.concurrent.atomic.AtomicReference
import landscape2.Landscape
import landscape2.LandscapeDeleteTask
import landscape2.LandscapeDownloadTask
import app.analytics.Analytics2
import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.file.DirectoryPath
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.TimeoutTask
import runtime.Clock
import debug.DebugFlags
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class FenneRen(url: String) : Landscape() {
    /**
     * Settable only inside the class; read as a String and used as the key into
     * LandscapeInfoCollection.
     */
    var landscapeUrl: String = url
        private set
    /**
     * Set only in landscapeInfoListener, so reading it earlier throws; isManifestLoaded checks
     * isInitialized first.
     */
    private lateinit var glInfo: LandscapeInfo
    /**
     * Added under rootPart at construction, and postLoadListener hands it the preload task to add
     * view preloads.
     */
    val loadTasks: LandscapeViewController = LandscapeViewController()

    /** The views of the landscape (default and night), as the editor names them. */
    val viewsController: LandscapeViewController
        get() = loadTasks
    /**
     * Held so the finish listeners can append tasks and doDispose can cancel it; null before
     * addPreloadTasks and after disposal.
     */
    private var preloadTask: CompositeTask? = null
    /**
     * Becomes true once the thread-switched main task succeeds, before the info sync has run.
     */
    var infoLoaded = false
        private set

    /**
     * Must run on the thread whose Clock checkThread accepts, which the ThreadSwitchTask in
     * addPreloadTasks provides.
     */
    @Suppress("IfNullToElvis")
    private fun createMainTask(): CompositeTask {
        var myClock = Clock.getThread()
        myClock.checkThread()
        val mainTask = CompositeTask()
        mainTask.name = "FenneRen.mainTask()"
        var url = this.landscapeUrl.toString()
        // Gets the shared info for this url, or creates and registers one, so later lookups by the
        // same url find it.
        var myLandscapeInfo = LandscapeInfoCollection.getOrNull(url)
        if (myLandscapeInfo == null) {
            myLandscapeInfo = LandscapeInfo(url)
            LandscapeInfoCollection.put(myLandscapeInfo)
        }
        if (myLandscapeInfo.isRedownloadPending) {
            // Cache directory of the landscape, resolved from its short id; the delete only makes
            // sense if it exists.
            var directoryPath = DirectoryPath(LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(url)))
            if (directoryPath.exists()) {
                // delete files first, then load
                val deleteTask = LandscapeDeleteTask(url)
                mainTask.add(deleteTask, false, "successive")
                // The pending flag is cleared only after the delete succeeds, so a failed delete
                // is retried on the next load.
                deleteTask.onFinishSignal.addListener(
                    RedownloadListener(deleteTask, AtomicReference<LandscapeInfo?>(myLandscapeInfo))
                )
            } else {
                // Nothing is cached, so there is nothing to redownload; the flag is cleared and
                // both the info and the collection are saved.
                myLandscapeInfo.isRedownloadPending = false
                myLandscapeInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }

        var loadManifestTask = LandscapeManifestLoadTask(this.landscapeUrl)
        loadManifestTask.onFinishCallback = manifestListener
        mainTask.add(loadManifestTask, false, "successive")
        return mainTask
    }

    private val manifestListener = Task2.FinishCallback { e: TaskEvent ->
        val task = e.task as LandscapeManifestLoadTask
        if (!task.isSuccess) return@FinishCallback
        // Results are ignored for a failed load or a landscape disposed while the manifest loaded.
        if (this.isDisposed) return@FinishCallback
        var info = LandscapeInfoCollection.getOrNull(task.landscapeId)
        // A missing info is logged as an exception with the url and id, and the finish continues
        // without applying changes.
        if (info == null) {
            val log = Logger
            log.setValue("url", this.landscapeUrl.toString())
            log.setValue("loadTask.getLandscapeId()", task.landscapeId)
            log.logException(IllegalStateException("info is null"))
            return@FinishCallback
        }
        var landscapeId = checkNotNull(info.id)
        // Only remote ids get an expiry and a version check; local ones are left unsaved.
        if (LandscapeInfo.isRemote(landscapeId)) {
            this.setFilesExpiration(info)
            this.checkServerVersion(info)
            info.apply()
            LandscapeInfoCollection.apply()
        }
    }

    private fun setFilesExpiration(info: LandscapeInfo) {
        var expiration = info.filesExpirationGmt
        var id = info.id
        var week = 604800000L // 7 days in milliseconds
        // Always resets the expiry to now plus one week, whatever the old value was.
        info.filesExpirationGmt = TimeUtils.getCurrentTime() + week
    }

    private fun checkServerVersion(info: LandscapeInfo) {
        var myLandscapeId = info.id
        var now = TimeUtils.getCurrentTime()
        val lastCheck = info.serverVersionCheckTimestamp
        // The period is one minute (60000 ms) under NO_PRIME_TIME, else 86400000 ms; a check last
        // at t runs again once now passes t + 86400000.
        val checkPeriod = if(DebugFlags.NO_PRIME_TIME) 60000L else 24*60*60*1000L
        if (LandscapeInfo.isRemote(myLandscapeId)
            && (TimeUtils.isUndefined(lastCheck)
                    || (now > (lastCheck+checkPeriod)))
        ) {
            print("CheckLandscapeServerVersion for " + myLandscapeId)
            Analytics2.logEvent("check_photo_server_version", null)
            // The timestamp is stored before the download starts, so a failing download is not
            // retried until the next period.
            info.serverVersionCheckTimestamp = now
            val task = LandscapeDownloadTask(myLandscapeId)
            // Started on its own, not added to a composite, so the preload does not wait for it.
            task.start()
        }
    }

    override fun doDispose() {
        var task = this.preloadTask
        if (task != null) {
            var isFinished = task.isFinished
            if (!isFinished) {
                // Cancels only an unfinished preload; the field is cleared either way before the
                // base dispose.
                task.cancel()
            }
            this.preloadTask = null
        }
        super.doDispose()
    }

    private val landscapeInfoListener = Task2.FinishCallback { e: TaskEvent ->
        if (!e.task.isSuccess) return@FinishCallback
        this.infoLoaded = true
        // A fresh info for the url, whose sync task is appended to the preload task and finishes
        // in postLoadListener.
        this.glInfo = LandscapeInfo(this.landscapeUrl.toString())
        var task = this.glInfo.syncToMainInfo();
        task.onFinishCallback = postLoadListener
        var myPreloadTask = checkNotNull(this.preloadTask)
        myPreloadTask.add(task)
    }

    private val postLoadListener = Task2.FinishCallback { e: TaskEvent ->
        if (!e.task.isSuccess) return@FinishCallback
        // Both checks throw IllegalStateException when the synced info or its default view lacks a
        // manifest, so info is never set without one.
        check(this.glInfo.hasManifest)
        check(this.glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
        this.info = this.glInfo
        var myPreloadTask = checkNotNull(this.preloadTask)
        this.loadTasks.preloadViews(myPreloadTask)
    }

    override fun doInit() {
        this.loadTasks.init()
    }

    override fun addPreloadTasks(parent: CompositeTask) {
        val myPreloadTask = CompositeTask()
        // createMainTask is deferred to the clock thread and built only when this task runs.
        val task = ThreadSwitchTask(Clock.getThread(), TaskBuilder { createMainTask() })
        task.onFinishCallback = landscapeInfoListener
        myPreloadTask.add(task)
        myPreloadTask.name = "FenneRen.myLoadTask, uri=" + this.landscapeUrl
        // Once the preload starts, it is passed to addTask.
        myPreloadTask.onStartSignal.add { addTask(myPreloadTask) }

        var isOnline = LandscapeInfo.isRemote(this.landscapeUrl)
        var loadTask: Task2 = myPreloadTask
        // Remote landscapes are wrapped in a 2000 ms timeout; local ones run unwrapped.
        if (isOnline) loadTask = TimeoutTask(2000L, myPreloadTask)
        parent.add(loadTask, false, "successive")
        myPreloadTask.name = "FenneRen.myPreloadTask, uri=" + this.landscapeUrl
        // Set after the parent add but before the preload can start, so the listeners'
        // checkNotNull finds it.
        this.preloadTask = myPreloadTask
    }

    override fun toString(): String {
        var myInfo = this.info
        // The manifest name wins when present; otherwise the url, e.g. before info is set.
        if (myInfo != null && myInfo.manifest.name != null) return myInfo.manifest.name!!
        return this.landscapeUrl
    }

    init {
        // Runs after the property initializers above it, so loadTasks is already built.
        rootPart.addChild(loadTasks)
    }

    /**
     * Clears the redownload flag after a cached-file delete; the info sits in an AtomicReference
     * that is read once the event arrives.
     */
    class RedownloadListener(
        private val task: LandscapeDeleteTask,
        private val info: AtomicReference<LandscapeInfo?>
    ) : ObjectEventListener<Any?> {
        fun onRedownloadFinish(value: TaskEvent) {
            // Nothing happens on a failed delete, leaving the flag set.
            if (this.task.isSuccess) {
                val landscapeInfo = info.get()!!
                landscapeInfo.isRedownloadPending = false
                landscapeInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }

        override fun onEvent(e: Any?) {
            // The cast assumes the finish signal delivers a TaskEvent; any other value throws
            // ClassCastException.
            onRedownloadFinish(e as TaskEvent)
        }
    }

    companion object {
    }

    /** True once the landscape's manifest has loaded into its info (see setInfo). */
    fun isManifestLoaded(): Boolean = this::glInfo.isInitialized && glInfo.hasManifest
}
