/*
 * Runs the sky-detection step for a photo. beforeOpenView stores the landscape id, photo, any
 * existing mask and the result callback. attach then starts a server inference task on the photo
 * bytes, but only when no mask is held yet. A task error is recorded and resumes an AutoRepeater
 * that calls retry. A finish clears the error, unhooks the handlers and turns the returned bytes
 * into currentMask. done, onSkip and goBack each invoke the callback and then finish. Because
 * photo and _callback are lateinit, beforeOpenView must run before any of these.
 */
package yo.lib.mp.window.edit

import app.locale.LocaleManager
import app.window.ScreenPresenter
import timer.AutoRepeater
import rs.core.print
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ScopedViewModel
import photo.PhotoInfo
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class CalveDorViewModel : ScopedViewModel() {
    companion object {
        const val MAX_INFERENCE_PHOTO_WIDTH = 1920
    }

    lateinit var photo: PhotoInfo
        private set
    /**
     * Null means no mask yet: attach then requests one, and done passes whatever is held here to
     * the callback.
     */
    var currentMask: PhotoInfo? = null

    lateinit var landscapeId: String

    val originalPhotoImageId = "paris"

    val resultMp4VideoName = "paris_scroll"

    var onChange: (() -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    val callback: (ScreenPresenter.DialogResult, PhotoInfo?) -> Unit
        get() = _callback
    /**
     * This is set only by beforeOpenView, so reading callback earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var _callback: (ScreenPresenter.DialogResult, PhotoInfo?) -> Unit
    var autoRepeater: AutoRepeater? = null

    val onInferenceTaskStart = FunctionSignal()
    var inferenceTask: SkyMaskInferenceServerTask? = null
    var lastTaskEvent: TaskEvent? = null
    /**
     * Holds the current task's error while it is failing, and is reset to null when a task starts
     * and when it finishes.
     */
    var lastTaskError: ObservableValue<Throwable?> = ObservableValue(null)
    var isFinished = false

    private fun asyncLoadPhotoMask() {
        print("AuthorLandscape.Wizard", "asyncLoadPhotoMask")
        // Clears the previous run's error state before the new task starts.
        lastTaskEvent = null
        lastTaskError.value = (null)
        // Disposes the old repeater first so that only one AutoRepeater is bound to retry at a
        // time.
        autoRepeater?.dispose()
        autoRepeater = AutoRepeater { this.retry() }
        val task = SkyMaskInferenceServerTask(photo.getBytes())
        inferenceTask = task
        task.onStartSignal.addFunctionDeferred {
            onInferenceTaskStart.emit(task)
        }
        task.onErrorSignal.connectFunction(this::onInferenceTaskError)
        task.onFinishSignal.connectFunction(this::onInferenceTaskFinish)
        task.start()
    }

    private fun onInferenceTaskError(e: Event) {
        val te = e as TaskEvent
        // The event is frozen before being kept in lastTaskEvent, because retry reads it later.
        te.freeze()
        this.lastTaskEvent = te
        lastTaskError.value = (te.task.error)
        autoRepeater?.resume()
    }

    private fun onInferenceTaskFinish(e: Event) {
        val te = e as TaskEvent
        val task = te.task as SkyMaskInferenceServerTask
        print("AuthorLandscape.Wizard", "onInferenceTaskFinish: ok=" + task.isSuccess())
        lastTaskError.value = (null)
        // Unhooks both handlers so that the finished task no longer calls into this model.
        task.onErrorSignal.disconnectFunction(this::onInferenceTaskError)
        task.onFinishSignal.disconnectFunction(this::onInferenceTaskFinish)
        inferenceTask = null
        autoRepeater?.stop()
        val bytes: ByteArray? = task.getMaskByteArray()
        // If the task returns no bytes, currentMask stays null, and the next attach requests the
        // mask again.
        this.currentMask = if (bytes != null) PhotoInfo(bytes, -1, -1) else null
    }

    fun attach() {
        if (currentMask == null) {
            asyncLoadPhotoMask()
        }
    }

    open fun beforeOpenView(
        landscapeId: String,
        photo: PhotoInfo,
        currentMask: PhotoInfo?,
        callback: (ScreenPresenter.DialogResult, PhotoInfo?) -> Unit
    ) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.currentMask = currentMask
        _callback = callback
    }

    fun detach() {
        // currentMask is left untouched, so after a success a later attach does not start a new
        // request.
        inferenceTask?.cancel()
    }

    fun done() {
        val mask: PhotoInfo? = this.currentMask
        print("AuthorLandscape.Wizard", "done(), mask=${mask}")
        // Reports DONE with the held mask, which is null if detection never produced one.
        this.callback.invoke(ScreenPresenter.DialogResult.DONE, mask)
        finish()
    }

    protected open fun finish() {
        isFinished = true
        print("AuthorLandscape.Wizard", "finish()")
        onFinish?.invoke()
    }

    fun getDisclaimer(): String {
        return LocaleManager.getString("Your photo will be sent to YoWindow server to detect the sky.") + " " +
                LocaleManager.getString("The photo will NOT be kept on the server.")
    }

    fun getHeader(): String {
        return LocaleManager.getString("Do you want the sky to reflect the weather?")
    }

    fun getMessage(): String {
        return LocaleManager.getString("YoWindow will cut out the sky from the picture to display the actual weather instead")
    }

    fun getTitle(): String {
        return LocaleManager.getString("New landscape") + " - " + LocaleManager.getString("Sky")
    }

    fun getWaitMessage(): String {
        return LocaleManager.getString("Detecting the sky on the image") + "..."
    }

    fun goBack() {
        print("AuthorLandscape.Wizard", "goBack()")
        // Going back reports BACK and never passes a mask.
        callback.invoke(ScreenPresenter.DialogResult.BACK, null)
        finish()
    }

    override fun onDispose() {
    }

    fun onSkip() {
        print("AuthorLandscape.Wizard", "onSkip()")
        // Skipping reports DONE with a null mask, the same result as done when no mask was found.
        callback.invoke(ScreenPresenter.DialogResult.DONE, null)
        finish()
    }

    fun retry() {
        // Re-runs the failed task through the handler of its last error event
        val event = checkNotNull(this.lastTaskEvent)
        event.task.errorRetryCallback.onChange(true, true)
    }
}
