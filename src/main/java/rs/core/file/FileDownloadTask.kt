/*
 * Client-side handle for one download. On start it joins the master task registered for its URL or
 * builds a new one, listens to the master's progress, error and finish signals, and starts the
 * master if it is not running. Several clients of one URL share a download, and each copies the
 * master's outcome into its own state.
 */
package rs.core.file

import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import runtime.Clock

open class FileDownloadTask(@JvmField val url: String, @JvmField val dir: DirectoryPath) : Task2() {

    @JvmField
    var extraLoadDir: DirectoryPath? = null

    var localUrl: String? = null
        private set

    @JvmField
    var manual: Boolean = false

    var masterTask: FileDownloadMasterTask? = null

    var resultFile: DirectoryPath? = null

    var wasDownloaded: Boolean = false

    /**
     * Replace this so that doStart creates a FileDownloadMasterTask subclass when no master exists
     * for the URL.
     */
    var builder: FileDownloadMasterTask.FileDownloadMasterTaskBuilder =
        FileDownloadMasterTask.FileDownloadMasterTaskBuilder {
            FileDownloadMasterTask()
        }

    init {
        Clock.threadController().ensureMainThread()
    }

    /**
     * The listeners are held in fields so that doFinish removes the same instances that doStart
     * connected.
     */
    private val onMasterProgress = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val t = masterTask ?: throw IllegalStateException("Required value was null.")
            progress(t.units, t.totalUnits)
        }
    }

    private val onMasterError: (TaskEvent) -> Unit = { e ->
        retranslateOnError(e)
    }

    private val onMasterFinish: (TaskEvent) -> Unit = { _ ->
        val m = masterTask ?: throw IllegalStateException("Required value was null.")
        wasDownloaded = m.wasDownloaded
        if (m.isCancelled) {
            cancel()
        } else {
            // An error is checked only for a master that was not cancelled, and resultFile is
            // copied only when there was neither.
            val e = m.error
            if (e != null) {
                errorFinish(e)
            } else {
                resultFile = m.resultFile
                done()
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        masterTask?.let { m ->
            m.onProgressSignal.removeListener(onMasterProgress)
            m.onErrorSignal.disconnect(onMasterError)
            m.onFinishSignal.disconnect(onMasterFinish)
        }
    }

    override fun doStart() {
        Clock.threadController().ensureMainThread()
        // Built from UrlNames.fileName, not the cache name the master uses when looking up cached
        // files.
        localUrl = "file://${DirectoryPath(dir.path, UrlNames.fileName(url) ?: throw IllegalStateException("Required value was null.")).path}"
        var m = MasterTaskRegistry.getTask(url)
        masterTask = m
        if (m == null) {
            m = builder.create()
            m.setupFromClient(this)
            m.extraLoadDir = extraLoadDir
            masterTask = m
            m.manual = manual
        } else if (m.error != null) {
            val errorEvent = m.errorEvent ?: throw IllegalStateException("errorEvent is null, error=$error, task=$m")
            retranslateOnError(errorEvent)
        } else if (m.isFinished) {
            error("masterTask is finished, url=${m.url}")
        }
        // A shared master downloads into one directory, so every client of that URL must use the
        // same one.
        if (m.dir.path != dir.path) {
            error("cache paths mismatch, uri=$url, dir=$dir, masterTask.dir=${m.dir}")
        }
        m.onProgressSignal.addListener(onMasterProgress)
        m.onErrorSignal.connect(onMasterError)
        m.onFinishSignal.connect(onMasterFinish)
        if (!m.isRunning) {
            m.start()
        }
    }
}
