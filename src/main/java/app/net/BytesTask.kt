/*
 * Fetches a URL as raw bytes through a child BytesLoader that doInit builds with this task's
 * headers, retry flag, cache key and parsedResult. The loader copies the bytes, headers and
 * content type back onto the owner.
 */
package app.net

import okhttp3.Response

class BytesTask(url: String) : BinaryDownloadTask(url) {

    class BytesLoader(private val owner: BinaryDownloadTask, url: String) : HttpGetTask(url) {
        override fun processResponse(response: Response) {
            owner.responseContentType = responseContentType
            owner.responseHeaders = responseHeaders
            owner.bytes = response.body?.byteStream()?.readBytes()
            // parsedResult only runs when a body was actually read.
            owner.bytes?.let { parsedResult?.process(it) }
        }
    }

    override fun doInit() {
        val t = BytesLoader(this, url)
        t.headers = headers
        t.canRetry = canRetry
        t.cacheKey = cacheKey
        t.parsedResult = parsedResult
        add(t)
    }
}
