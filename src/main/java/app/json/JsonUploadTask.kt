/*
 * Posts a JSON element as the request body and parses the response. doInit must run on the main
 * thread. If json is null it posts an empty body at once; otherwise it first runs
 * SerializeJsonTask and posts the text after that task finishes without error. When the POST
 * succeeds, parseResponseText adds a ParseJsonTask child. If the response is an object that
 * JsonDownloadTask.parseServerError flags, the upload ends with that error; otherwise the element
 * is stored in result. Each child is added from the previous child's finish handler, so the steps
 * run strictly in order.
 */
package app.json

import runtime.Clock
import app.locale.LocaleManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import app.net.TaskFactory
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.ResultTask
import rs.core.task.TaskEvent

class JsonUploadTask : CompositeTask {
    /**
     * Stays null when the response text is null, parsing fails, or a server error is found.
     */
    var result: JsonElement? = null
        private set
    val json: JsonElement?
    private var manual = false
    private val url: String
    /**
     * Set to "" for a null json, otherwise to the serialized text; load requires it to be
     * non-null.
     */
    var serializedText: String? = null
        private set
    var headers: Map<String, String> = emptyMap()

    constructor(url: String, json: JsonElement? = null) {
        this.url = url
        name = "JsonUploadTask, url=$url"
        this.json = json
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        print("$name , doFinish: success=$isSuccess")
    }

    override fun doInit() {
        Clock.mainThread().checkCurrent()
        if (json == null) {
            serializedText = ""
            load(manual)
        } else {
            serializeJson()
        }
    }

    private fun serializeJson() {
        val task = SerializeJsonTask(this)
        // On a serialization error this returns without posting, so no request is made.
        task.onFinishSignal.addFunctionDeferred {
            if (task.error != null) {
                return@addFunctionDeferred
            }
            serializedText = task.produceResult()
            load(manual)
        }
        add(task)
    }

    private fun parseResponseText(s: String?) {
        // A null response adds no parse task, so result stays null.
        if (s == null) return
        val task = ParseJsonTask(s)
        task.onFinishSignal.addFunctionDeferred {
            // a response object may carry a server error
            if (task.produceResult() is JsonObject) {
                val json = task.produceResult() as JsonObject
                val e = JsonDownloadTask.parseServerError(json)
                if (e != null) {
                    errorFinish(e)
                    return@addFunctionDeferred
                }
            }
            // After a parse error, produceResult returns null, so result is set to null.
            result = task.produceResult()
        }
        add(task)
    }

    private fun load(manual: Boolean) {
        print("$name, load: manual=$manual")
        // doInit and serializeJson both set serializedText before calling load, which is what
        // keeps this check from failing.
        val jsonPostTask = TaskFactory.createJsonPostTask(url, checkNotNull(serializedText))
        jsonPostTask.canRetry = manual
        jsonPostTask.cacheKey = "JsonUploadTask.name=" + name
        jsonPostTask.setParentConstructionStack(constructionStack)
        jsonPostTask.userCanRetryAfterError = userCanRetryAfterError
        jsonPostTask.headers = this.headers
        // Only successful posts reach response parsing.
        jsonPostTask.onFinishSignal.connectFunction {
            if (jsonPostTask.isSuccess) {
                parseResponseText(jsonPostTask.responseText)
            }
        }
        add(jsonPostTask)
    }

    /**
     * Any exception during parsing becomes a loadError, and produceResult then returns null.
     */
    class ParseJsonTask(private val text: String) : ResultTask<JsonElement>() {
        private var result: JsonElement? = null
        override fun doRun() {
            try {
                result = JsonUtils.parseElement(text)
            } catch (e: Exception) {
                errorFinish(RsError("loadError", LocaleManager.getString("Error"), e.message))
            }
        }

        override fun produceResult(): JsonElement? {
            return result
        }

        fun setResult(result: JsonElement?) {
            this.result = result
        }

    }

    /**
     * Reads owner.json when run; on failure serialized stays "", but the owner checks the error
     * and does not post.
     */
    class SerializeJsonTask(private val owner: JsonUploadTask) : ResultTask<String>() {
        private var serialized = ""

        override fun doRun() {
            print("$name, serializing json")
            try {
                serialized = JsonUtils.encodeOrNullLiteral(owner.json)
            } catch (e: Exception) {
                errorFinish(RsError("loadError", LocaleManager.getString("Error"), e.message))
            }
        }

        override fun produceResult(): String {
            return serialized
        }

        fun setSerialized(serialized: String) {
            this.serialized = serialized
        }

    }

}
