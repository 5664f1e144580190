/*
 * Loads the landscape showcase. doInit refuses to start while another instance is running, and
 * read waits for the repository cache. afterRead then picks one step: a full download when nothing
 * is cached, a version-only check when the last check timed out or was forced, or nothing. A
 * changed server version timestamp turns the version check into a full download, while a matching
 * one only refreshes the check time. Successful loads update the showcase model and the premium
 * flags in LandscapeInfoCollection and mark the data for saving, which doFinish starts in the
 * background.
 */
package yo.lib.mp.model.landscape

import app.analytics.Analytics2
import app.json.JsonDownloadTask
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import app.locale.LocaleManager
import app.analytics.Logger
import runtime.Clock
import debug.DebugFlags
import rs.core.RsError
import rs.core.file.FileTask
import rs.core.file.FileTaskFactory
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

/**
 * Task to load showcase info from the local cache and, when needed, from the server.
 */
class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository) : CompositeTask() {

    /**
     * Forces a server version check even when the last check has not timed out yet.
     */
    var forceVersionCheck: Boolean
    /**
     * Set only after the model changed or a version was confirmed, so doFinish skips the
     * repository write after a failed or idle run.
     */
    private var isSaveRequired: Boolean = false
    private var isUsingMockShowcase: Boolean = false

    init {
        this.forceVersionCheck = false
    }

    /**
     * Applies a full response: raw JSON and parsed model go to the showcase model, premium flags
     * are refreshed, and the check time becomes now, so later runs skip the version check until it
     * times out again.
     */
    internal fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        Analytics2.checkThread()
        val model = this.repository.showcaseModel
        model.updateWithServerJson(wrapper.json, wrapper.serverShowcase)
        this.updateLandscapeServerInfos(wrapper.serverShowcase)
        val now = Clock.now()
        model.versionCheckTimestamp = now
        this.isSaveRequired = true
    }

    /**
     * Cases: not loaded leads to a full download; loaded and timed out (or forced) leads to a
     * version check; loaded and fresh adds no child, so the task finishes after the read step
     * alone.
     */
    private fun afterRead() {
        Analytics2.checkThread()
        val model = this.repository.showcaseModel
        if (!model.isLoaded()) {
            this.downloadShowcase()
        } else if (model.isVersionCheckTimedOut() || this.forceVersionCheck) {
            this.downloadShowcaseTimestamp()
        }
    }

    private fun afterVersionDownload(timestamp: String?) {
        Analytics2.checkThread()
        val model = this.repository.showcaseModel
        print("LoadShowcaseTask", "afterVersionDownload: server=" + timestamp + ", local=" + model.serverModel.versionTimestamp)
        // Any mismatch triggers a full download, including a null server value. The check time is
        // then updated by afterDownload, not here.
        if (timestamp != model.serverModel.versionTimestamp) {
            downloadShowcase()
            return
        }
        val now = Clock.now()
        model.versionCheckTimestamp = now
        this.isSaveRequired = true
    }

    /**
     * The mock file result is handled on the main executor, where afterDownload runs its
     * Analytics2.checkThread call.
     */
    private fun createShowcaseDownloadTask(): Task2 {
        if (this.isUsingMockShowcase && DebugFlags.isDebug) {
            val fileTask = FileTaskFactory.createLoadTask("assets://showcase/showcase.json")
            fileTask.onFinishSignal.listen {
                Clock.getMainExecutor().post { handleMockShowcaseLoaded(fileTask) }
            }
            return fileTask
        }
        val downloadTask = JsonDownloadTask(buildShowcaseUrl(), true)
        downloadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled download neither reports an error nor touches the model.
                if (downloadTask.isCancelled) {
                    return
                }
                val json = downloadTask.getJsonObject()
                // Fails when the download reported an error or the body did not parse to a JSON
                // object.
                var error = downloadTask.error != null || json == null
                print("LoadShowcaseTask", "showcaseDownload: success=" + !error)
                if (error) {
                    val element = downloadTask.jsonElement
                    // Only a body that parsed to something other than an object is sent to Logger
                    // with the raw text. Transport errors only end the task.
                    if (element != null && element !is JsonObject) {
                        Logger.setExtra("json", downloadTask.lastText)
                        Logger.recordException(IllegalStateException("Invalid json response"))
                    }
                    this@LoadShowcaseTask.errorFinish(RsError("showcaseDownloadError", LocaleManager.getString("Error")))
                    return
                }
                // json cannot be null here because the error branch above returned.
                val model = ServerShowcaseModel.fromJson(json!!)
                afterDownload(ShowcaseResponseWrapper(downloadTask.lastText!!, model))
            }
        }
        return downloadTask
    }

    private fun downloadShowcase() {
        Analytics2.checkThread()
        // Adding the child keeps this composite task open until the download finishes.
        add(createShowcaseDownloadTask())
    }

    private fun downloadShowcaseTimestamp() {
        print("LoadShowcaseTask", "downloadVersion")
        Analytics2.checkThread()
        val url = buildCheckVersionUrl()
        val task: Task2
        if (this.isUsingMockShowcase && DebugFlags.isDebug) {
            val fileTask = FileTaskFactory.createLoadTask("assets://showcase/showcase.json")
            fileTask.onFinishSignal.listen {
                Clock.getMainExecutor().post { handleMockShowcaseVersionLoaded(fileTask) }
            }
            task = fileTask
        } else {
            val downloadTask = JsonDownloadTask(url)
            downloadTask.onFinishSignal.listen {
                handleDownloadFinish(downloadTask)
            }
            task = downloadTask
        }
        add(task, true)
    }

    /**
     * Follows the same cancel and error rules as the full download, but ends with the error id
     * versionUpdateError.
     */
    private fun handleDownloadFinish(downloadTask: JsonDownloadTask) {
        if (downloadTask.isCancelled) {
            return
        }
        val json = downloadTask.getJsonObject()
        var error = downloadTask.error != null || json == null
        print("LoadShowcaseTask", "downloadVersion: success=" + !error)
        if (error) {
            val element = downloadTask.jsonElement
            if (element != null && element !is JsonObject) {
                Logger.setExtra("json", downloadTask.lastText)
                Logger.recordException(IllegalStateException("Invalid json response"))
            }
            this.errorFinish(RsError("versionUpdateError", LocaleManager.getString("Error")))
            return
        }
        // A version response without versionTimestamp passes null, which forces a full
        // download.
        afterVersionDownload(ServerShowcaseVersionModel.fromJson(json!!).versionTimestamp)
    }

    private fun handleMockShowcaseLoaded(fileTask: FileTask) {
        // A load with no text returns without an error and leaves the model unchanged.
        val path = fileTask.resultText ?: return
        val json = JsonUtils.parseElement(path)
        val model = ServerShowcaseModel.fromJson(json)
        afterDownload(ShowcaseResponseWrapper(fileTask.resultText!!, model))
    }

    private fun handleMockShowcaseVersionLoaded(fileTask: FileTask) {
        val path = fileTask.resultText ?: return
        val json = JsonUtils.parseElement(path)
        // The asset must contain versionTimestamp, because the value is asserted non-null here.
        afterVersionDownload(ServerShowcaseVersionModel.fromJson(json).versionTimestamp!!)
    }

    /**
     * When the cache is not loaded yet, a NoopTask keeps the composite open. afterRead adds any
     * download before noopTask.done(), so the new child is already queued when the placeholder
     * finishes.
     */
    internal fun read() {
        val model = this.repository.showcaseModel
        if (model.isLoaded()) {
            print("LoadShowcaseTask", "read: model already loaded from cache")
            this.afterRead()
            return
        }
        print("LoadShowcaseTask", "read: waiting for cache load")
        val noopTask = NoopTask()
        this.repository.readShowcaseDatabase()
        this.repository.onReadShowcaseFinished.addFunctionDeferred {
            afterRead()
            noopTask.done()
        }
        this.add(noopTask, false, "successive")
    }

    /**
     * Stores the server part (premium flag) of every showcase landscape in the landscape info collection.
     *
     * @param model server showcase model containing info about landscapes
     */
    private fun updateLandscapeServerInfos(model: ServerShowcaseModel) {
        for (group in model.groups) {
            group.landscapes.forEachIndexed { index, landscapeModel ->
                val landscapeId = LandscapeServer.resolveFenneRenId(landscapeModel.id.toString())
                var info = LandscapeInfoCollection.getOrNull(landscapeId)
                if (info == null) {
                    info = LandscapeInfo(landscapeId)
                }
                var serverInfo = info.serverInfo
                if (serverInfo == null) {
                    serverInfo = ServerLandscapeInfo()
                }
                // Without an explicit flag, only the first landscape of a group is free
                serverInfo.premium = (landscapeModel.isPremium ?: (index > 0)) && group.isPremium
                info.serverInfo = serverInfo
                // A new info is stored only when missing. An existing entry was already changed in
                // place.
                if (LandscapeInfoCollection.getOrNull(landscapeId) == null) {
                    LandscapeInfoCollection.put(info)
                }
                // Runs for new and existing entries alike, so every listed landscape gets its
                // changes applied.
                info.invalidateAll()
                info.apply()
            }
        }
    }

    /**
     * Clears the shared running flag before finishing, so the next instance may start. The write
     * is started only when something changed.
     */
    override fun doFinish(e: TaskEvent) {
        ourAssertIsRunning = false
        if (this.isSaveRequired) {
            this.repository.writeAsync()
        }
        super.doFinish(e)
    }

    override fun doInit() {
        Analytics2.checkThread()
        print("LoadShowcaseTask", "RequestShowcaseTask.doInit(): forced=" + this.forceVersionCheck)
        // The flag lives in the companion object, so it covers all instances: starting a second
        // task before the first finishes throws.
        if (ourAssertIsRunning) {
            throw IllegalStateException("Already running")
        }
        ourAssertIsRunning = true
        this.read()
    }

    companion object {

        const val LOG_TAG = "LoadShowcaseTask"

        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
        private var ourAssertIsRunning = false


        /**
         * Builds the URL that returns only the showcase version.
         */
        fun buildCheckVersionUrl(): String {
            // Produces LandscapeServer.URL followed by /api/showcase?version_only=true.
            return StringBuilder(LandscapeServer.URL + "/api/showcase")
                    .append("?version_only=true").toString()
        }

        fun buildShowcaseUrl(): String {
            return StringBuilder(LandscapeServer.URL + "/api/showcase").toString()
        }
    }
}
