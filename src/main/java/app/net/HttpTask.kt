/*
 * Base for HTTP tasks. It holds the URL, request headers, retry flag and cache key, plus the
 * response headers and content type that are filled in after a load.
 */
package app.net

import rs.core.task.CompositeTask

abstract class HttpTask(val url: String) : CompositeTask() {
    var headers = emptyMap<String, String>()
    var canRetry: Boolean = false

    fun canRetry(): Boolean = canRetry
    var cacheKey: String? = null
    var responseHeaders: Map<String, String>? = null
    var responseContentType: String? = null
    var error2: Exception? = null

    companion object {
    }
}
