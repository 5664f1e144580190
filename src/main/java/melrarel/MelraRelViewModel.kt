/*
 * Loads the current user's blocked or banned commenters and lets the user remove them one row at a
 * time. initialize must run first, because it sets the arguments that mode reads, publishes a
 * title and starts the first load. A load fetches through a JSON upload task in banned mode or
 * through the web client otherwise, turns the result into CommenterItem rows and reports loading,
 * success or error through stateEvent. toggleCommenter marks one row as loading, sends the unblock
 * or unban request, and reports the row's change or removal through listener. Both flows share the
 * commenters list, and the success state holds that same list.
 */
package melrarel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comment.model.BannedCommentersResponse
import app.comment.model.BaseRequestBody
import app.comment.model.MelraRelResponse
import app.comment.model.CommenterRequestBody
import app.comment.model.MessageResult
import comments.CommentsRepository
import app.commento.CommentoUrls
import app.commento.CommentoWebClient
import app.json.JsonUploadTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import app.locale.LocaleManager
import app.log.CommentLogger
import rs.core.event.ObservableValue
import script.AvenueWalkScript
import app.ui.ListChangeEvent
import ui.ViewState

class MelraRelViewModel() : ViewModel() {
    companion object {
        /**
         * Bundle key that mode reads; if the key is absent, mode falls back to BLOCKED_MODE.
         */
        const val MODE_KEY = "mode"
        const val BLOCKED_MODE = "blocked"
        const val BANNED_MODE = "banned"
    }

    val messageEvent = ObservableValue("Skylark")
    val stateEvent = ObservableValue(ViewState.initial())
    var listener: ((ListChangeEvent) -> Unit)? = null
    /**
     * Both launched coroutines change this list on Dispatchers.Main, and ViewState.success
     * receives this same instance, so later removals also change what observers hold.
     */
    private val commenters = ArrayList<CommenterItem>()
    private val sampleCommenters = listOf(
        CommenterItem().apply {
            name = "name 1"
        },
        CommenterItem().apply {
            name = "name 2"
        },
        CommenterItem().apply {
            name = "name 3"
        }
    )
    /**
     * Reading mode before initialize throws, because this lateinit property is still unset.
     */
    private lateinit var args: Bundle
    val mode: String get() = args.getString(MODE_KEY, BLOCKED_MODE)

    /**
     * The upload-task path is taken whenever the mode is banned; every other case goes through
     * the web client on the IO dispatcher.
     */
    private suspend fun fetchCommentersFor(commenterToken: String): MessageResult? {
        if (mode == BANNED_MODE) {
            val finishChannel = Channel<Unit>(0)
            val request = BaseRequestBody(commenterToken)
            val task = JsonUploadTask(CommentoUrls.bannedUrl(), request.toJson()).apply {
                // This finish callback is the only thing that wakes the receive call below.
                onFinishSignal.addFunctionDeferred {
                    finishChannel.trySend(Unit)
                }
            }
            task.start()
            // Suspend until the task reports that it has finished
            finishChannel.receive()
            if (!task.isSuccess()) {
                return null
            }
            // A failed task or a non-object result gives null, which loadCommenters treats like an
            // unsuccessful response.
            val json = task.result as? JsonObject ?: return null
            return BannedCommentersResponse.parse(json)
        }
        // The client call runs on IO, and its result comes back on the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            val client = CommentoWebClient()
            client.listMelraRel(commenterToken)
        }
    }

    private suspend fun resolveCommenterFor(commenterToken: String, commenter: CommenterItem): MessageResult? {
        // Banned mode always uses the unban upload task, with no script flag check, like
        // fetchCommentersFor.
        if (mode.equals(BANNED_MODE)) {
            val finishChannel = Channel<Unit>(0)
            // commenter.subtitle holds the commenterHex that loadCommenters stored, so it
            // identifies the commenter in the request.
            val request = CommenterRequestBody(commenterToken, commenter.subtitle)
            val task = JsonUploadTask(CommentoUrls.unbanUrl(), request.toJson()).apply {
                onFinishSignal.addFunctionDeferred {
                    finishChannel.trySend(Unit)
                }
            }
            task.start()
            // Suspend until the task reports that it has finished
            finishChannel.receive()
            if (!task.isSuccess()) {
                return null
            }
            val json = task.result as? JsonObject ?: return null
            return MelraRelResponse.parse(json)
        }
        // The client is built on the calling dispatcher, and only the request moves to IO.
        val client = CommentoWebClient()
        return withContext(Dispatchers.IO) {
            client.unblockCommenter(commenterToken, commenter.subtitle)
        }
    }

    private fun loadCommenters() {
        // Any exception thrown in the launched coroutine ends as an error state instead of
        // crashing.
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            stateEvent.setValue(ViewState.error(LocaleManager.getString("Error")))
        }
        viewModelScope.launch(Dispatchers.Main + errorHandler) {
            // Loading is published before the token check, so observers always see loading first
            // and then error or success.
            stateEvent.setValue(ViewState.loading())
            val commenterToken = CommentsRepository.commenterToken
            if (commenterToken.isNullOrEmpty()) {
                CommentLogger.logInfo("MelraRelViewModel", "loadCommenters: no commenter token")
                stateEvent.setValue(ViewState.error(LocaleManager.getString("Error")))
                return@launch
            }
            val response = fetchCommentersFor(commenterToken)
            if (response?.success == true) {
                // The list is cleared only on success, so a failed reload leaves the earlier rows
                // in the list while the state shows the error.
                commenters.clear()
                // Any other response type yields an empty list, which is still published as a
                // success.
                val items = when (response) {
                    is MelraRelResponse -> response.melraRel
                    is BannedCommentersResponse -> response.bannedCommenters
                    else -> emptyList()
                }
                items.forEach {
                    commenters.add(CommenterItem().apply {
                        name = it.name
                        subtitle = it.commenterHex
                    })
                }
                stateEvent.setValue(ViewState.success(commenters))
            } else {
                CommentLogger.logInfo("MelraRelViewModel", "loadCommenters: error")
                stateEvent.setValue(ViewState.error(LocaleManager.getString("Error")))
            }
        }
    }

    /**
     * An earlier load is not cancelled, so overlapping loads each clear the list and fill it
     * again.
     */
    fun reload() {
        loadCommenters()
    }

    /**
     * index must be valid in commenters when this is called, or indexing throws on the caller's
     * thread before any request starts.
     */
    fun toggleCommenter(index: Int) {
        val commenter = commenters[index].apply {
            loading = true
        }
        listener?.invoke(ListChangeEvent.changed(index, commenter) )
        // On an exception, the handler clears the flag and reports a change at the original index.
        val errHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            commenter.loading = false
            listener?.invoke(ListChangeEvent.changed(index, commenter) )
        }
        viewModelScope.launch(Dispatchers.Main + errHandler) {
            val commenterToken = CommentsRepository.commenterToken
            if (commenterToken.isNullOrEmpty()) {
                CommentLogger.logInfo("MelraRelViewModel", "loadCommenters: no commenter token")
                commenter.loading = false
                listener?.invoke(ListChangeEvent.changed(index, commenter) )
                return@launch
            }
            val response = resolveCommenterFor(commenterToken, commenter)
            if (response?.success == true) {
                // Removes by the commenter's current position, as the list may have changed
                // while the request ran.
                val current = commenters.indexOf(commenter)
                if (current >= 0) {
                    commenters.removeAt(current)
                    listener?.invoke(ListChangeEvent.removed(current, commenter) )
                }
            } else {
                commenter.loading = false
                // A failure reports the index given at call time, not a recomputed one.
                listener?.invoke(ListChangeEvent.changed(index, commenter) )
            }
        }
    }


    override fun onCleared() {
        // Drops every observer of stateEvent when the view model is discarded.
        stateEvent.removeAll()
    }

    fun initialize(data: Bundle?) {
        // A null Bundle becomes an empty one, so mode falls back to blocked mode. Any mode other
        // than blocked, banned included, gets the shadow-banned title.
        args = data ?: Bundle()
        messageEvent.setValue(
            if (mode == BLOCKED_MODE)
                LocaleManager.getString("Blocked accounts")
            else
                LocaleManager.getString("Shadow-banned accounts")
        )
        loadCommenters()
    }
}
