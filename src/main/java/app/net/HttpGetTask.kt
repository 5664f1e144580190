/*
 * Downloads a URL asynchronously with OkHttp and hands a successful response to the subclass's
 * processResponse; failures end the task through errorFinish. Each instance builds its own client,
 * and that client's network interceptor wraps the body so reading it reports progress to finisher.
 * finisher is a child task added in doInit and marked done after processResponse returns. doStart
 * and doRetry both go through load, and doCancel aborts the call if one was made.
 */
package app.net

import runtime.Clock
import app.locale.LocaleManager
import app.analytics.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.print
import rs.core.task.NoopTask
import java.io.IOException

abstract class HttpGetTask(url: String) : BinaryDownloadTask(url) {
    private val client: OkHttpClient
    private lateinit var call: Call
    /**
     * Child task whose done() completes the success path and which receives the progress counts.
     */
    private val finisher = NoopTask()

    init {
        val b = OkHttpUtil.createBuilder()
        // As a network interceptor it wraps each response body as it comes off the network, so
        // progress counts the bytes that processResponse actually reads.
        val networkInterceptor = Interceptor { chain ->
            val originalResponse = chain.proceed(chain.request())
            originalResponse.newBuilder()
                    .body(ProgressResponseBody(this@HttpGetTask, checkNotNull(originalResponse.body)))
                    .build()
        }
        b.addNetworkInterceptor(networkInterceptor)
        client = b.build()
    }

    /**
     * Called on OkHttp's callback thread inside a use block, so the body must be read fully here,
     * because the response is closed once this returns.
     */
    protected abstract fun processResponse(response: Response)

    private fun reportFailure(e: IOException) {
        // A cancelled OkHttp call also fails with an IOException, and it is dropped here so a
        // cancel does not become an error.
        if (isCancelled) {
            return
        }
        // Offline failures get the noConnection code. Any other failure gets loadError, with
        // toString standing in when the exception has no message.
        if (!NetworkMonitor.isConnected) {
            errorFinish(RsError("noConnection", LocaleManager.getString("No connection"), e.message))
            return
        }
        errorFinish(RsError("loadError", LocaleManager.getString("Update error"), e.message ?: e.toString()))
    }

    private fun load(isRetry: Boolean) {
        Clock.getMainThread().start()
        // This is recorded before the lock check, so a locked attempt still counts.
        DownloadThrottle.recordDownload(url, error2, cacheKey, isRetry)

        if (InternetAccess.isLocked) {
            val error = RsError("internetAccessLocked", "Update error")
            error.setInternalMessage("InternetAccessLocked")
            errorFinish(error)
            return
        }

        val request: Request
        // Request.Builder throws IllegalArgumentException for a malformed URL or an illegal header
        // name or value. That exception is logged with the URL and ends the task as an error
        // instead of propagating.
        try {
            val builder = Request.Builder()
                    .url(url)
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
            request = builder.build()
        } catch (e: IllegalArgumentException) {
            Logger.setKey("url", url)
            Logger.recordException(e)
            errorFinish(RsError(e, e.message))
            return
        }


        call = client.newCall(request)
        // errorFinish, reportFailure and finisher.done are passed to Clock.getMainThread().remove
        // rather than called directly on the OkHttp thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Clock.getMainThread().remove { reportFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { response ->
                    if (!response.isSuccessful) {
                        val error = HttpError(response.code, LocaleManager.getString("Update error"), response.message)
                        Clock.getMainThread().remove { errorFinish(error) }
                        return
                    }

                    // Names go into a map, so for a repeated header such as Set-Cookie only the
                    // last value is kept.
                    val headers = LinkedHashMap<String, String>()
                    for ((first, second) in response.headers) {
                        headers.put(first, second)
                    }
                    responseHeaders = headers
                    responseContentType = response.body?.contentType()?.toString()

                    processResponse(response)

                    // A cancel that lands while processResponse runs keeps finisher from being
                    // marked done.
                    Clock.getMainThread().remove { if (!isCancelled) finisher.done() }
                }
            }
        })
    }

    override fun doCancel() {
        Clock.getMainThread().start()
        // call is only set once load reaches newCall, so a cancel before start, or after an early
        // error return, has nothing to abort.
        if (::call.isInitialized) {
            call.cancel()
        }
    }

    override fun doInit() {
        super.doInit()
        add(finisher)
    }

    override fun doRetry(isForced: Boolean) {
        print("AndroidHttpGetDataTask.doRetry(), url=$url")
        // A forced retry passes true as isRetry to DownloadThrottle.
        load(isForced)
    }

    override fun doStart() {
        super.doStart()
        // The first attempt is reported to DownloadThrottle as a retry whenever canRetry is set.
        load(canRetry)
    }

    // Wraps the response body so that reading it reports download progress to the finisher task.
    private class ProgressResponseBody(private val task: HttpGetTask, private val responseBody: ResponseBody): ResponseBody() {
        /**
         * Built lazily once, so every source() call returns the same wrapped stream.
         */
        private val bufferedSource: BufferedSource by lazy { wrapSource(responseBody.source()).buffer() }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        override fun source(): BufferedSource {
            return bufferedSource
        }

        private fun wrapSource(source: Source): Source {
            return ProgressSource(source)
        }

        private inner class ProgressSource(delegate: Source): ForwardingSource(delegate) {
            private var bytesRead = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // End of stream returns -1, which is not added, but progress is still posted one
                // more time with the final count.
                if (bytesRead != -1L)
                    this.bytesRead += bytesRead.toInt()
                // contentLength is -1 when the length is unknown, so progress then reports totals
                // such as 4096/-1.
                val responseLength = responseBody.contentLength().toInt()
                Clock.getMainThread().remove {
                    print("main-progress " + this.bytesRead + "/" + responseLength)
                    task.finisher.progress(this.bytesRead, responseLength)
                }

                return bytesRead
            }
        }
    }
}
