/*
 * Fetches a URL as text through a child StringLoader that doInit builds with this task's headers,
 * retry, cache and user-control settings. The loader decodes the body and writes the text, headers
 * and content type back to the owner.
 */
package app.net

import okhttp3.Response

class StringTask(url: String) : HttpGetTextTask(url) {

    class StringLoader(private val owner: HttpGetTextTask, url: String) : HttpGetTask(url) {
        override fun processResponse(response: Response) {
            owner.responseContentType = responseContentType
            owner.responseHeaders = responseHeaders
            // checkNotNull throws if the response has no body.
            owner.setResponseText(checkNotNull(response.body).string())
        }
    }

    override fun doInit() {
        val t = StringLoader(this, url)
        t.headers = headers
        t.canRetry = canRetry
        t.cacheKey = cacheKey
        t.userCanRetryAfterError = userCanRetryAfterError
        t.userCanCancel = userCanCancel
        add(t)
    }
}
