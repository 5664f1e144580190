/*
 * Loads a JSON object from disk by running a file-reading child task and parsing its text when
 * that task finishes. doInit attaches a finish callback to the file task and then adds it as a
 * child. The callback does one of three things: it reports null for an optional task with no text,
 * it stops silently on a failed read, or it passes the text to parseText. Each outcome that
 * reaches deliverJson goes to both dataEvent and onJsonLoaded, and a successful parse also calls
 * onJsonReady.
 */
package app.json

import app.locale.LocaleManager
import app.analytics.Logger
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.file.FileTask
import rs.core.file.FileTaskFactory
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import serial.JsonElements
import serial.JsonTextCodec

open class JsonDiskLoadTask : CompositeTask {
    private val textLoadTask: FileTask
    /**
     * Read in doAfterFinish; while false, the parsed object is dropped once the task finishes.
     */
    private var keepLoadedJson = false
    /**
     * Assigned only after a successful parse, so finishWithError passes null unless a parse
     * already succeeded.
     */
    var loadedJson: JsonObject? = null
        private set
    /**
     * Emits the parsed object, or null when the text is empty, parsing fails, or an optional file
     * task produced no text.
     */
    val dataEvent = FunctionSignal()
    /**
     * Runs only after a successful parse, after dataEvent and onJsonLoaded have been notified.
     */
    protected open fun onJsonReady(json: JsonObject) {}
    protected open fun onJsonLoaded(json: JsonObject?) {}


    override fun toString(): String {
        return "JsonDiskLoad"
    }

    /**
     * Listeners are notified before the error finish, so they still get a callback on failure.
     */
    private fun finishWithError(e: RsError) {
        deliverJson(loadedJson)
        errorFinishThreadSafe(e)
    }

    /**
     * An empty string counts as an error, not as an empty object.
     */
    private fun parseText(s: String) {
        if (s == "") {
            finishWithError(RsError("error", LocaleManager.getString("Error")))
            return
        }
        val json = try {
            JsonElements.toJsonObject(JsonTextCodec.parse(s))
        } catch (e: Exception) {
            // The raw text is attached as a crash-log key before the exception is recorded, so the
            // report shows what failed to parse.
            Logger.setCustomKey("text", "\"" + s + "\"")
            Logger.recordException(e)
            finishWithError(RsError("error", LocaleManager.getString("Error"), e.message))
            return
        }
        loadedJson = json
        deliverJson(json)
        onJsonReady(json)
    }

    /**
     * The signal fires first, then the overridable hook.
     */
    private fun deliverJson(jsonObject: JsonObject?) {
        dataEvent.emit(jsonObject)
        onJsonLoaded(jsonObject)
    }

    constructor(textLoadTask: FileTask) {
        this.textLoadTask = textLoadTask
    }

    constructor(path: String) : this(FileTaskFactory.createLoadTask(path))


    override fun doAfterFinish() {
        if (!this.keepLoadedJson) loadedJson = null
    }

    /**
     * Only sets isOptional on the file task; when true, the finish callback delivers null instead
     * of parsing if no text came back.
     */
    fun setAutoCleanup(value: Boolean) {
        this.textLoadTask.isOptional = value
    }

    override fun doInit() {
        textLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // An optional task with no text is handled as a non-error outcome: listeners get
                // null and no parse is attempted.
                if (textLoadTask.isOptional && textLoadTask.resultText == null) {
                    deliverJson(null)
                    return
                }
                // A failed read that is not caught by the optional case returns without notifying
                // dataEvent or the hooks.
                if (!textLoadTask.isSuccess) {
                    return
                }
                // The loader stores the file's text in resultText; it is read once and cleared so the
                // text is not held after parsing.
                parseText(checkNotNull(textLoadTask.resultText))
                textLoadTask.resultText = null
            }
        }
        // The callback is attached before the child is added, so it is in place whenever the child
        // finishes.
        add(textLoadTask)
    }

    companion object {}
}
