/*
 * Coordinates a single download of a URL into a cache directory, shared by every FileDownloadTask
 * for that URL. On init it registers itself in MasterTaskRegistry, then looks for a cached copy in
 * dir and then in extraLoadDir, and only if both miss adds a child download task from TaskFactory.
 * On finish it unregisters, takes the child's result file and calls onComplete. setupFromClient
 * must run before init, because doInit reads the lateinit url. In debug builds a static per-URL
 * map reports a second concurrent master for the same URL.
 */
package rs.core.file

import app.net.AbstractDownloadTask
import app.net.TaskFactory
import rs.core.formatStackTrace
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import runtime.Clock
import debug.DebugFlags

open class FileDownloadMasterTask : CompositeTask() {

    private var downloadTask: AbstractDownloadTask? = null

    var extraLoadDir: DirectoryPath? = null

    var manual: Boolean = false

    var resultFile: DirectoryPath? = null
        private set

    var wasDownloaded: Boolean = false
        private set

    lateinit var url: String

    lateinit var dir: DirectoryPath

    /**
     * Captured at construction so that a debug duplicate-download report can show where each of
     * the two masters was created.
     */
    private val createTrace: Exception = Exception()

    init {
        Clock.threadController().ensureMainThread()
        userCanRetryAfterError = true
    }

    fun setupFromClient(clientTask: FileDownloadTask) {
        url = clientTask.url
        dir = clientTask.dir
        name = "FileDownloadMasterTask, url=$url"
    }

    protected open fun tryLoadFromCache(): Boolean {
        // A cache hit counts only under this derived name, and a copy in dir wins over one in
        // extraLoadDir.
        val fileName = UrlNames.cacheFileName(url) ?: error("Required value was null.")
        val file = DirectoryPath(dir.path, fileName)
        if (file.exists()) {
            resultFile = file
            return true
        }
        val extraLoadDir = extraLoadDir
        if (extraLoadDir != null) {
            val extraFile = DirectoryPath(extraLoadDir.path, fileName)
            if (extraFile.exists()) {
                resultFile = extraFile
                return true
            }
        }
        return false
    }

    open fun onComplete() {}

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        MasterTaskRegistry.removeTask(this)
        // downloadTask is set only when the cache missed, so wasDownloaded stays false for cache
        // hits and becomes true even when the download failed. onComplete runs only after a
        // successful download.
        downloadTask?.let {
            wasDownloaded = true
            if (it.isSuccess) {
                resultFile = it.resultFile ?: error("Required value was null.")
                onComplete()
            }
        }
        if (DebugFlags.debug) {
            pendingTasks.remove(url)
        }
    }

    override fun doInit() {
        // This registers the master before the cache check, so clients that start meanwhile attach
        // to it instead of building another.
        MasterTaskRegistry.addTask(this)
        if (tryLoadFromCache()) {
            done()
            return
        }
        if (DebugFlags.debug) {
            val existingTask = pendingTasks[url]
            if (existingTask != null) {
                severe(
                    """
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=$url, createTrace...
                        ${formatStackTrace(createTrace)}, pendingTask.createTrace...
                        ${formatStackTrace(existingTask.createTrace)}
                        """.trimIndent()
                )
            }
            pendingTasks[url] = this
        }
        val downloadTask = TaskFactory.instance.createFileDownloadTask(url, dir.path)
        downloadTask.manual = manual
        downloadTask.userCanRetryAfterError = userCanRetryAfterError
        add(downloadTask)
        this.downloadTask = downloadTask
    }

    override fun toString(): String {
        var resource = url
        if (resource.endsWith(".png") || resource.endsWith(".jpg")) {
            // Everything up to the first slash is dropped, so icons/a.png is shown as a.png.
            resource = resource.substring(resource.indexOf("/") + 1)
        }
        return "${super.toString()}, resource=$resource"
    }

    companion object {
        private val pendingTasks = HashMap<String, FileDownloadMasterTask>()
    }

    /**
     * Lets a client supply a subclass, for example one that overrides tryLoadFromCache or
     * onComplete.
     */
    fun interface FileDownloadMasterTaskBuilder {
        fun create(): FileDownloadMasterTask
    }
}
