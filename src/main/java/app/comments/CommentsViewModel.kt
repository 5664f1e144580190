package app.comments

import app.comment.model.Commenter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import comments.CommentsRepository
import kj.LoadState
import kj.RequestState
import kj.UiMessage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.locale.Translations
import rs.core.event.ObservableValue

class CommentsViewModel(
    private val commentStore: CommentsRepository,
    private val pageId: String
) : ViewModel() {

    val isLoading = ObservableValue(false)
    val isErrorVisible = ObservableValue(false)
    val isPosting = ObservableValue(false)

    var onShowMessage: ((UiMessage) -> Unit)? = null
    var onCommentState: ((RequestState) -> Unit)? = null
    var onReplyState: ((RequestState) -> Unit)? = null

    var commenterResult: CommentsRepository.CommenterResult? = null
        private set

    var commenter: Commenter? = null
        private set

    fun loadCommenter() {
        // Any failure while loading is stored as an Error result with both fields null, so
        // commenterResult is still set rather than left at its old value.
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyCommenterResult(CommentsRepository.CommenterResult.Error(null, null))
        }
        viewModelScope.launch(handler) {
            // Repository calls run on Dispatchers.IO. The results are then applied back in
            // viewModelScope's context, which is where the observable fields and callbacks are
            // updated.
            val result = withContext(Dispatchers.IO) {
                commentStore.loadCommenter()
            }
            applyCommenterResult(result)
        }
    }

    fun loadReplies(parent: Message, callback: (LoadState) -> Unit) {
        // A failure reports LoadState.error() through the same callback, so the caller always gets
        // a final state after loading().
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyReplies(null, callback)
        }
        viewModelScope.launch(handler) {
            // Loading is reported before the IO call, so the caller can show progress while the
            // replies are fetched.
            callback(LoadState.loading())
            val replies: List<Message> = withContext(Dispatchers.IO) {
                commentStore.loadReplies(pageId, parent)
            }
            applyReplies(replies, callback)
        }
    }

    fun loadComments() {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            // The loading flag is cleared here as well, because the coroutine's own reset after
            // the IO call is never reached once it throws.
            isLoading.setValue(false)
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            isLoading.setValue(true)
            withContext(Dispatchers.IO) {
                commentStore.loadComments(pageId)
            }
            isLoading.setValue(false)
        }
    }

    fun blockCommenter(message: Message) {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            isLoading.setValue(false)
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            isLoading.setValue(true)
            val blocked = withContext(Dispatchers.IO) {
                // The author is blocked by id together with the message's title.
                commentStore.blockCommenter(message.author.id, message.title)
            }
            isLoading.setValue(false)
            // A false result from the repository is shown as the same error message as an
            // exception, but isLoading has already been cleared.
            if (!blocked) {
                onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
            }
        }
    }

    fun deleteComment(message: Message) {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            withContext(Dispatchers.IO) {
                // Nothing runs after a successful delete, so success gives no feedback here; only
                // a failure shows a message.
                commentStore.deleteComment(message)
            }
        }
    }

    fun signOut() {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            // This Error is built with one argument, while loadCommenter builds it with two.
            applyCommenterResult(CommentsRepository.CommenterResult.Error(null))
        }
        viewModelScope.launch(handler) {
            val result = withContext(Dispatchers.IO) {
                commentStore.signOut()
            }
            applyCommenterResult(result)
        }
    }

    fun loadProfile() {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            applyCommenter(null)
        }
        viewModelScope.launch(handler) {
            val profile = withContext(Dispatchers.IO) {
                commentStore.loadProfile()
            }
            applyCommenter(profile)
        }
    }

    fun postComment(text: String) {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            // On failure, loading is stopped, the error view is shown and both callbacks report
            // ERROR; a new attempt hides the error again first.
            isLoading.setValue(false)
            isErrorVisible.setValue(true)
            onCommentState?.invoke(RequestState.ERROR)
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            isLoading.setValue(true)
            isErrorVisible.setValue(false)
            withContext(Dispatchers.IO) {
                commentStore.postComment(pageId, text)
            }
            isLoading.setValue(false)
        }
    }

    fun postReply(text: String, parent: Message) {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            onReplyState?.invoke(RequestState.ERROR)
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            withContext(Dispatchers.IO) {
                // The parent is identified to the repository by its title, not by the whole
                // Message.
                commentStore.postReply(pageId, text, parent.title)
            }
        }
    }

    fun retryPosting() {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            // Both flags are cleared on failure so the view does not stay in the posting state.
            val loading = isLoading
            loading.setValue(false)
            isPosting.setValue(false)
        }
        viewModelScope.launch(handler) {
            isLoading.setValue(true)
            isPosting.setValue(true)
            withContext(Dispatchers.IO) {
                commentStore.retryPosting(pageId)
            }
            isLoading.setValue(false)
            isPosting.setValue(false)
        }
    }

    fun editComment(message: Message, text: String) {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            isLoading.setValue(false)
            isPosting.setValue(false)
            // The repository is reset after a failed edit and before the message is shown.
            // editReply does the same.
            commentStore.reset()
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            isLoading.setValue(true)
            isPosting.setValue(true)
            withContext(Dispatchers.IO) {
                commentStore.editComment(pageId, message, text)
            }
            isLoading.setValue(false)
            isPosting.setValue(false)
        }
    }

    fun editReply(message: Message, text: String) {
        val handler = CoroutineExceptionHandler { _, e ->
            e.printStackTrace()
            isLoading.setValue(false)
            isPosting.setValue(false)
            commentStore.reset()
            onShowMessage?.invoke(UiMessage(Translations.translate("Error"), false))
        }
        viewModelScope.launch(handler) {
            isLoading.setValue(true)
            isPosting.setValue(true)
            withContext(Dispatchers.IO) {
                commentStore.editReply(pageId, message, text)
            }
            isLoading.setValue(false)
            isPosting.setValue(false)
        }
    }

    private fun applyCommenterResult(result: CommentsRepository.CommenterResult) {
        commenterResult = result
    }

    private fun applyCommenter(profile: Commenter?) {
        commenter = profile
    }

    // a null list means the replies could not be loaded
    private fun applyReplies(replies: List<Message>?, callback: (LoadState) -> Unit) {
        // A null list becomes error(). Any non-null list, including an empty one, becomes success.
        callback(if (replies == null) LoadState.error() else LoadState.success(replies))
    }
}
