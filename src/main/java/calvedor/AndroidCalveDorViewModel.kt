/*
 * Android view model that follows SkyMaskInferenceServerTask instances started by its base class.
 * It publishes the photo URI, messages and percent progress through viewState, and task errors as
 * ShowTaskError events through viewEvents. paused starts true and is driven by markPaused and
 * markResumed. While it is set, the photo callback and finish() are held back until the next
 * resume. When a task finishes, done() is called on success or on the "sky_not_found" error code.
 */
package calvedor

import android.net.Uri
import app.locale.LocaleManager
import app.window.ScreenPresenter.DialogResult
import app.analytics.Logger
import photo.PhotoInfo
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.task.TaskEvent
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.window.edit.CalveDorViewModel

class AndroidCalveDorViewModel() : CalveDorViewModel() {
    sealed class ViewEvent {
        data class ShowTaskError(val message: String?) : ViewEvent()
    }

    /**
     * The progress value is a whole-number percent computed in handleTaskProgress.
     */
    data class ViewState(val photoUri: Uri?, val waitMessage: String, val disclaimer: String , val progress: Int)

    val viewEvents = FunctionSignal()
    val viewState = ObservableValue<ViewState>(ViewState(null, "", "", 0))

    /**
     * The progress handler is kept in a field so that disconnectFunction later gets the same
     * function instance that connectFunction registered.
     */
    private val onTaskFinished: (Any?) -> Unit = { handleTaskFinished(it as Event) }
    private val onTaskProgress: (Event) -> Unit = { handleTaskProgress(it as Event) }

    // While paused, photo callbacks and finish() are postponed until resume.
    private var paused = true
    /**
     * Only one callback is held at a time. A second dispatch while paused replaces the first.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var finishPending = false
    private var errorObserverAdded = false

    init {
        onInferenceTaskStart.listen { handleTaskStart(it as SkyMaskInferenceServerTask) }
    }

    override fun beforeOpenView(landscapeId: String, photo: PhotoInfo, secondaryPhoto: PhotoInfo?, callback: (DialogResult, PhotoInfo?) -> Unit) {
        super.beforeOpenView(landscapeId, photo, secondaryPhoto, callback)
        // Because this assignment runs after super.beforeOpenView, _callback ends up as this
        // wrapper, which routes every result through the pause check.
        _callback = { result, photo ->  dispatchPhotoCallback(callback, result, photo)  }
    }

    override fun finish() {
        if (paused) {
            // The flag is consumed by markResumed, which calls finish again once paused is false.
            finishPending = true;
        } else {
            super.finish()
        }
    }

    private fun handleTaskStart(task: SkyMaskInferenceServerTask) {
        attachTask(task)
    }

    private fun dispatchPhotoCallback(callback: (DialogResult, PhotoInfo?) -> Unit, result: DialogResult, photo: PhotoInfo?) {
        if (paused) {
            pendingCallback = {runPendingCallback(callback, result, photo)}
        } else {
            callback.invoke(result, photo)
        }
    }

    private fun runPendingCallback(callback: (DialogResult, PhotoInfo?) -> Unit, result: DialogResult, photo: PhotoInfo?) {
        // The slot is cleared before invoking the callback, so a dispatch made inside the callback
        // is not wiped out afterwards.
        pendingCallback = null
        callback.invoke(result, photo)
    }

    private fun postError(e: RsError?) {
        // A null error shows the localized "Error" string. Otherwise, the error message and the
        // internal message are joined by a newline.
        val message = if (e == null) LocaleManager.getString("Error") else e.getErrorMessage() + "\n" + e.internalMessage
        viewEvents(ViewEvent.ShowTaskError(message))
    }

    private fun attachTask(task: SkyMaskInferenceServerTask) {
        // The error handler is added once and serves every attached task.
        if (!errorObserverAdded) {
            errorObserverAdded = true
            // The observer is registered only on the first attachTask call.
            lastTaskError.addObserver { handleTaskError(it as RsError?)  }
        }
        task.onProgressSignal.connectFunction(onTaskProgress)
        task.onFinishSignal.addFunctionDeferred(onTaskFinished)
    }

    private fun handleTaskError(e: RsError?) {
        postError(e)
    }

    private fun loadLandscapePhoto() {
        // Directory IDs look for "photo.jpg" inside the content. A missing file and a
        // non-directory ID both give a null URI.
        val photoUri = if (UrlContent.isDirectory(landscapeId)) {
            UrlContent.findFileInContentUrl(Uri.parse(landscapeId), "photo.jpg")?.uri
        } else {
            null
        }
        viewState.value = ViewState(photoUri, getWaitMessage(), getDisclaimer(), 0)
    }

    private fun handleTaskFinished(e: Event) {
        val e  = e as? TaskEvent ?: return
        // The progress handler is disconnected as soon as the task finishes.
        val task = e.task as SkyMaskInferenceServerTask
        task.onProgressSignal.disconnectFunction(onTaskProgress)
        var done = true
        if (!task.isSuccess) {
            done = false;
            val errorCode = task.getInferenceTaskStatus()?.errorCode
            // Any other failure leaves the view open without calling done().
            if (errorCode == "sky_not_found") {
                done = true
            }
        }
        if (done) this.done()
    }

    private fun handleTaskProgress(e: Event) {
        val e  = e as? TaskEvent ?: return
        // For example, baseCount 3 with maxCount 4 gives 75. A maxCount of 0 yields Infinity,
        // which becomes Int.MAX_VALUE, or NaN, which becomes 0.
        val progress = e.baseCount.toFloat() / e.maxCount * 100f
        // copy keeps the URI and the messages and replaces only the progress.
        viewState.value = viewState.value.copy(progress = progress.toInt())
    }

    fun logCreatedAndFinish() {
        Logger.info("AuthorLandscape.Wizard", "AndroidCalveDorViewModel.onViewCreated()")
        this.done()
    }

    fun attachAndLoad() {
        Logger.e("AndroidCalveDorViewModel.onViewCreated()")
        this.attach()
        // IDs starting with "content" go through the directory lookup. Any other ID is treated as
        // a path and gets "/photo.jpg" appended.
        if (landscapeId.startsWith("content")) {
            loadLandscapePhoto()
            return
        }
        viewState.value = ViewState(Uri.parse("$landscapeId/photo.jpg"), getWaitMessage(), getDisclaimer(), 0)
    }

    fun markPaused() {
        paused = true
    }

    fun markResumed() {
        // paused is cleared first, so that the finish() call below reaches super.finish instead of
        // setting the flag again.
        paused = false
        pendingCallback?.invoke()
        pendingCallback = null
        if (finishPending) finish()
        finishPending = false
    }
}
