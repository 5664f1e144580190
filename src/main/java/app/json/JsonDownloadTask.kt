/*
 * Downloads text over HTTP and parses it into a JSON element on a worker thread. doInit (which
 * must run on the main thread) and doRetry both call load. load creates an HTTP text child, copies
 * the retry settings, cache key and headers onto it, and listens for its finish. onDownloadFinish
 * then adds a ParseDownloadedTextTask child, which parses the text, rejects null results and
 * server-error objects, and in doFinish stores the element in parsedJson before calling onParsed.
 * parsedJson is cleared in doAfterFinish, so callers must read it from onParsed or before the task
 * finishes.
 */
package app.json

import runtime.Clock
import debug.DebugFlags
import app.locale.LocaleManager
import app.analytics.Logger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.Event
import app.net.HttpGetTextTask
import app.net.TaskFactory
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import serial.JsonElements

/**
 * Downloads plain text by http and parses it into a json tree.
 */
open class JsonDownloadTask : CompositeTask {
    /**
     * Left unset by the no-arg constructor or a null url; it must be assigned before doInit, which
     * reads it for the name and the request.
     */
    lateinit var url: String
        protected set
    /**
     * Holds the parsed tree only between the parse finishing and doAfterFinish.
     */
    var parsedJson: JsonElement? = null

    val jsonElement: JsonElement?
        get() = parsedJson

    val json: JsonElement?
        get() = parsedJson
    private var textTask: HttpGetTextTask? = null

    /**
     * Passed to load on the first run, where it becomes the HTTP task's canRetry flag.
     */
    var manual = false



    /**
     * Debug only.
     * Keeps the downloaded text so it can be inspected later.
     */
    var debugText: String? = null
        private set
    protected open fun onParsed() {}

    /**
     * Unlike getJsonObject, this skips the type check and hands any parsed element to
     * JsonElements.toJsonArray.
     */
    fun getJsonArray(): JsonArray? {
        return parsedJson?.let { JsonElements.toJsonArray(it) }
    }

    /**
     * Returns null for arrays and primitives.
     */
    fun getJsonObject(): JsonObject? {
        if (parsedJson is JsonObject)
            return parsedJson?.let { JsonElements.toJsonObject(it) }
        else return null
    }

    override fun doAfterFinish() {
        parsedJson = null
    }

    override fun doInit() {
        name = "JsonDownloadTask, url=$url"
        Clock.mainThread().checkCurrent()
        load(manual)
    }

    /**
     * Each retry adds a fresh HTTP child task, which becomes the new textTask.
     */
    override fun doRetry(manual: Boolean) {
        print("JsonDownloadTask.doRetry(), url=$url")
        load(manual)
    }

    var headers: Map<String, String> = emptyMap()

    /**
     * Filled only when keepText was true at construction, and holds the most recent successful
     * response text.
     */
    var lastText: String? = null
        private set
    private var keepText = false

    constructor(url: String?, keepText: Boolean) {
        if (url != null) this.url = url
        this.keepText = keepText
    }

    constructor(url: String) : this(url, false)

    constructor() {}

    private fun onDownloadFinish(e: Event) {
        val task = (e as TaskEvent).task as HttpGetTextTask
        // The handler disconnects itself, so each HTTP task is handled at most once.
        task.onFinishSignal.disconnect(this::onDownloadFinish)
        if (!task.isSuccess) return

        // A finish from an HTTP task other than the latest textTask is logged as a mismatch, but
        // its text is still parsed.
        if (task != this.textTask) {
            Logger.setCustomKey("url", url)
            print("JsonDownloadTask.onDownloadFinish(), task=" + task.hashCode() + ", textDownloadTask=" + this.textTask.hashCode())
            Logger.recordException(IllegalStateException("textDownloadTask and task mismatch"))
        }
        // A successful task with no responseText throws here.
        val text = checkNotNull(task.responseText)
        if (DebugFlags.isDebug) debugText = text
        if (keepText) {
            lastText = text
        }
        val subTask = ParseDownloadedTextTask(this, text)
        add(subTask)
    }

    private fun load(manual: Boolean) {
        print("JsonDownloadTask.load(), url=" + url + ", this=" + hashCode())
        val task = TaskFactory.createStringTask(url)
        task.canRetry = manual
        // The key is built from the name, which doInit sets to include the url.
        task.cacheKey = "JsonDownloadTask.name=" + name
        task.setParentConstructionStack(constructionStack)
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.connect(this::onDownloadFinish)
        textTask = task
        // Headers are copied when load runs, so later changes apply only to the next load or
        // retry.
        task.headers = this.headers
        add(task)
    }

    inner class ParseDownloadedTextTask(private val jsonHttpTask: JsonDownloadTask, private val text: String) :
        ScopedTask(Clock.workerThread()) {
        private var parsedElement: JsonElement? = null
        /**
         * The result moves to the outer task only on success; parsedElement is then nulled so the
         * child does not keep the tree.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (!isSuccess) return
            jsonHttpTask.parsedJson = parsedElement
            parsedElement = null
            jsonHttpTask.onParsed()
        }

        /**
         * Runs on the worker thread given to ScopedTask. SerializationException and
         * IllegalStateException become loadError; other exceptions are not caught here.
         */
        override fun doRun() {
            parsedElement = try {
                JsonUtils.parseElement(text)
            } catch (e: SerializationException) {
                errorFinish(RsError("loadError", LocaleManager.getString("Error"), e.message))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("loadError", LocaleManager.getString("Error"), e.message))
                return
            }
            if (parsedElement == null) {
                errorFinish(RsError("loadError", LocaleManager.getString("Error"), "json is null"))
                return
            }
            // Only object responses are checked for a server error; arrays and primitives pass
            // through unchecked.
            if (parsedElement is JsonObject) {
                if (parsedElement == null) error("json is null, url=$url")
                // On a server error, errorFinish makes doFinish skip the copy, so parsedJson stays
                // unset.
                parseServerError(parsedElement as JsonObject)?.also {
                    severe("${this@JsonDownloadTask.name}, server error: $it")
                    errorFinish(it)
                    return
                }
            }
        }
    }

    companion object {
        /**
         * Checks response object for *server* side error (BE error).
         * Returns [RsError] instance or null.
         */
        fun parseServerError(json: JsonObject): RsError? {
            val resultValue = JsonUtils.getString(json, "result")
            if (resultValue != null && resultValue == "failure") {
                return RsError("error", LocaleManager.getString("Update error")).also {
                    it.internalMessage = JsonUtils.encodeOrNullLiteral(json)
                }
            }
            val rawError: JsonElement? = JsonUtils.getByPath(json, "error")
            if (rawError != null && rawError is JsonObject) {
                val message = JsonUtils.getString(rawError, "\$t")
                return RsError("error", LocaleManager.getString("Update error")).also {
                    it.internalMessage = message
                }
            }
            return null
        }
    }
}
