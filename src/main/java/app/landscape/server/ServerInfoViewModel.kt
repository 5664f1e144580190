/*
 * Loads server info for one landscape item and sends likes or dislikes, writing the results into
 * the shared LandscapeInfo from LandscapeInfoCollection. applyArgs must run first, because it sets
 * the lateinit landscapeItem and starts the info load. Each request is held in a field while
 * pending, and that field also blocks or short-circuits repeat calls. The completion handlers live
 * in the companion and take the model as an argument; they clear the field and report SUCCESS to
 * the listener. onDispose drops the listeners, removes the finish handlers and cancels any pending
 * request, so no handler runs on a disposed model.
 */
package app.landscape.server

import app.json.JsonDownloadTask
import app.json.JsonUploadTask
import app.organizer.LandscapeViewItem
import controller.ControllerArguments
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ScopedViewModel
import server.ServerConfig
import loading.LoadState
import debug.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo

class ServerInfoViewModel: ScopedViewModel() {
    lateinit var landscapeItem: LandscapeViewItem
        private set
    private var serverInfo: ServerLandscapeInfo? = null
    val isRatable: Boolean
        get() = "native" != landscapeItem.category && "author" != landscapeItem.category

    private var infoListener: ((LoadState) -> Unit)? = null
    private var likeListener: ((LoadState) -> Unit)? = null


    private var likeRequest: Task2? = null
    private var infoRequest: Task2? = null


    fun dispose() {
        onDispose()
    }

    fun sendLike(like: Boolean) {
        // Only one vote can be pending: a call before the previous response arrives throws
        // IllegalStateException.
        check(likeRequest == null)
        likeListener?.invoke(LoadState.PROGRESS)
        val requestPath = if (like) likeUrl else dislikeUrl
        val request = JsonUploadTask(
            "$requestPath?cid=${ServerConfig.clientId}&lid=${landscapeItem.shortId}")
        // once means the handler runs for a single finish event.
        request.onFinishSignal.once {event: TaskEvent ->
            handleLikeResponse(request, this, like, event)}
        likeRequest = request
        request.start()
    }


    fun applyArgs(args: ControllerArguments) {
        // A missing "item" argument throws IllegalArgumentException.
        val uri = requireNotNull(args.getString("item"))
        val landscapeItem = LandscapeViewItem.fromJsonString(uri)
        // Reuses the shared info for this landscape id, or creates and registers one so that later
        // lookups find the same object.
        var landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
        if (landscapeInfo == null) {
            landscapeInfo = LandscapeInfo(landscapeItem.landscapeId)
            LandscapeInfoCollection.put(landscapeInfo)
        }
        landscapeItem.info = landscapeInfo
        this.landscapeItem = landscapeItem
        loadServerInfo()
    }

    fun setLikeListener(listener: ((LoadState) -> Unit)?) {
        likeListener = listener
    }

    fun setInfoListener(listener: ((LoadState) -> Unit)?) {
        infoListener = listener
    }

    private fun loadServerInfo() {
        print("LandscapeOrganizer::ServerInfoViewModel", "loadServerInfo: $landscapeItem")
        // While a load is in flight, only PROGRESS is reported and no second request starts.
        if (infoRequest != null) {
            infoListener?.invoke(LoadState.PROGRESS)
            return
        }
        // Cached info is reported as SUCCESS without a network call.
        if (serverInfo != null) {
            infoListener?.invoke(LoadState.SUCCESS)
            return
        }
        infoListener?.invoke(LoadState.PROGRESS)
        val request = JsonDownloadTask(landscapeInfoUrl + "?lid=" + landscapeItem.shortId)
        request.onFinishSignal.once {event: TaskEvent -> handleServerInfoResponse(request, this, event)}
        infoRequest = request
        request.start()
    }

    override fun onDispose() {
        infoListener = null
        likeListener = null
        likeRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            likeRequest = null
        }
        infoRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            infoRequest = null
        }
    }

    companion object {
        private val baseUrl = LandscapeServer.URL + "/api/"
        private val landscapeInfoUrl = baseUrl + "landscape_info"
        private val likeUrl = baseUrl + "like"
        private val dislikeUrl = baseUrl + "dislike"

        private fun handleServerInfoResponse(request: JsonDownloadTask, model: ServerInfoViewModel, event: TaskEvent) {
            val json: JsonObject? = request.json as? JsonObject
            // A missing or non-object body skips the update, but the request is still cleared and
            // SUCCESS is still reported.
            json?.let {
                val sInfo = ServerLandscapeInfo.fromServerJson(json)
                val landscapeInfo: LandscapeInfo = checkNotNull(model.landscapeItem.info)
                val serverInfo = landscapeInfo.serverInfo
                // The premium flag is carried over from the previous server info onto the new one.
                if (serverInfo != null) {
                    sInfo.isPremium = serverInfo.isPremium
                }
                landscapeInfo.serverInfo = sInfo
                landscapeInfo.invalidateAll()
                landscapeInfo.apply()
            }
            model.infoRequest = null
            model.infoListener?.invoke(LoadState.SUCCESS)
        }

        private fun handleLikeResponse(request: JsonUploadTask, model: ServerInfoViewModel, like: Boolean, event: TaskEvent) {
            val json: JsonElement? = request.result
            if (json is JsonObject) {
                val landscapeInfo: LandscapeInfo = checkNotNull(model.landscapeItem.info)
                val sInfo = ServerLandscapeInfo.fromServerJson(json)
                // The local like state changes first; only the like count is then taken from the
                // response.
                if (like) {
                    landscapeInfo.like()
                } else {
                    landscapeInfo.disLike()
                }
                // Only when debug flags are on, a vote without loaded server info fails here.
                if (DebugFlags.enabled) {
                    checkNotNull(landscapeInfo.serverInfo)
                }
                // Falls back to an empty info when none was loaded, so the count can still be
                // stored.
                val serverInfo = landscapeInfo.serverInfo ?: ServerLandscapeInfo()
                serverInfo.likesCount = sInfo.likesCount
                landscapeInfo.serverInfo = serverInfo
                // Both steps run after each update, here and in the info handler.
                landscapeInfo.invalidateAll()
                landscapeInfo.apply()
            }
            model.likeRequest = null
            model.likeListener?.invoke(LoadState.SUCCESS)
        }
    }
}
