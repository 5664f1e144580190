/*
 * Posts the inherited text with the inherited headers and stores the reply as responseText. doInit
 * adds a child NoopTask, load enqueues an OkHttp call that is kept for doCancel, and callback
 * results are handed to Clock.threadHost().remove, where cancelled tasks are ignored. The child
 * task itself receives byte-level progress from the wrapped response body.
 */
package app.net

import runtime.Clock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.analytics.Logger
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.print
import rs.core.task.NoopTask
import java.io.IOException
import app.locale.LocaleManager

class PostTextTask(url: String, text: String) : JsonPostTask(url, text) {

	/**
	 * The interceptor reads task only when a response arrives, after construction, so declaring
	 * task below client does no harm.
	 */
	private val client: OkHttpClient = with(OkHttpUtil.createBuilder()) {
		addNetworkInterceptor(object : Interceptor {

			override fun intercept(chain: Interceptor.Chain): Response {
				val request = chain.request()
				val response = chain.proceed(request)

				return response.newBuilder()
						.body(ProgressResponseBody(task, checkNotNull(response.body)))
						.build()
			}
		})
		build()
	}

	private val task = NoopTask()
	private var call: Call? = null

	override fun doInit() {
		super.doInit()
		add(task)
	}

	override fun doStart() {
		super.doStart()
		load(canRetry())
	}

	override fun doRetry(manual: Boolean) {
		print("AndroidPostTextTask.doRetry(), url=${url}")
		load(manual)
	}

	override fun doCancel() {
		Clock.threadHost().start()
		call?.cancel()
	}

	private fun load(manual: Boolean) {
		Clock.threadHost().start()

		DownloadThrottle.recordDownload(url, error2, cacheKey, manual)

		if (EventBusHolder.isEnabled()) {
			val e = RsError("internetAccessLocked", "Update error")
			e.internalMessage = "InternetAccessLocked"
			errorFinish(e)
			return
		}

		// toMediaTypeOrNull yields null for an unparseable contentType, and the body is then sent
		// without a media type.
		val body = text.toRequestBody(contentType.toMediaTypeOrNull())
		val request: Request

		try {
			val rb = Request.Builder().url(url)
			// Invalid header names or values make addHeader throw IllegalArgumentException, which
			// ends the task with an error instead of sending.
			for (m in headers) {
				rb.addHeader(m.key, m.value)
			}
			request = rb
					.post(body)
					.build()
		} catch (e: IllegalArgumentException) {
			Logger.apply {
				addContext("url", url)
				logException(e)
			}
			errorFinish(RsError(e, e.message))
			return
		}

		val call = client.newCall(request)
		this.call = call

		call.enqueue(object : Callback {

			override fun onFailure(call: Call, e: IOException) {
				Clock.threadHost().remove { handleFailure(e) }
			}

			override fun onResponse(call: Call, response: Response) {
				response.use {
					if (!response.isSuccessful) {
						val errorText = response.message
						val e = HttpError(response.code, LocaleManager.getString("Update error"), errorText)
						Clock.threadHost().remove { if (!isCancelled()) errorFinish(e) }
						return
					}
					// The body is read fully as a string on the callback thread; only the
					// resulting string is passed to handleResponse.
					val s = response.body?.string()
					Clock.threadHost().remove { handleResponse(s) }
				}
			}
		})
	}

	private fun handleResponse(responseText: String?) {
		if (isCancelled()) return

		this.responseText = responseText
		task.done()
	}

	private fun handleFailure(e: IOException) {
		if (isCancelled()) return

		// No connection reported by NetworkMonitor gives noConnection, otherwise loadError.
		if (!NetworkMonitor.isConnected) {
			errorFinish(RsError("noConnection", LocaleManager.getString("No connection"), e.message))
			return
		}

		errorFinish(RsError("loadError", LocaleManager.getString("Update error"), e.message))
		return
	}
}
