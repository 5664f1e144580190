/*
 * Uploads a multipart form built from the inherited parts map over OkHttp and keeps the response
 * bytes, headers and content type on the task. Progress is merged into one figure for the child
 * NoopTask: FormPart bodies report upload progress as step 0, and the response body, wrapped by a
 * network interceptor, reports reading progress as step 1. doInit adds the child task before load
 * runs, load keeps the enqueued call for doCancel, and callback results are handed to
 * Clock.threadHost().remove.
 */
package app.net

import runtime.Clock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.analytics.Logger
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.print
import rs.core.task.NoopTask
import java.io.IOException
import app.locale.LocaleManager

class MultipartUploadTask(url: String) : BinaryTask(url) {

	companion object

	/**
	 * Two phases, upload then response download, each worth 100 points on the combined scale.
	 */
	private val stepCount = 2

	/**
	 * Every response through this client gets its body wrapped, so reading it sends percentages
	 * through UploadProgressForwarder to reportDownloadProgress.
	 */
	private val client: OkHttpClient = with(OkHttpUtil.createBuilder()) {
		addNetworkInterceptor(object : Interceptor {
			override fun intercept(chain: Interceptor.Chain): Response {
				val response = chain.proceed(chain.request())
				return response
						.newBuilder()
						.body(ProgressResponseBody(null, checkNotNull(response.body), UploadProgressForwarder(this@MultipartUploadTask)))
						.build()
			}
		})
		build()
	}

	private val task = NoopTask()
	private var call: Call? = null

	private fun reportUploadProgress(progress: Int) {
		postProgress(progress, 0)
	}

	private fun postProgress(progress: Int, step: Int) {
		val total = stepCount * 100
		// Maps a per-step percentage onto the whole: progress 50 in step 1 gives 150 of 200, so
		// 75; coerceAtMost caps the sum at 200.
		val percentage = ((progress + (step * 100)).coerceAtMost(total).toFloat() / total * 100).toInt()
		Clock.threadHost().remove { task.progress(percentage, 100) }
	}

	private fun reportDownloadProgress(progress: Int) {
		print("onProgress(), downloading mask: $progress%")
		postProgress(progress, 1)
	}

	override fun doInit() {
		super.doInit()
		add(task)
	}

	override fun doStart() {
		super.doStart()
		load(canRetry())
	}

	override fun doRetry(manual: Boolean) {
		print("AndroidMultipartFormUploadTask.doRetry(), url=$url")
		load(manual)
	}

	override fun doCancel() {
		Clock.threadHost().start()
		call?.cancel()
	}

	private fun load(manual: Boolean) {
		Clock.threadHost().start()

		DownloadThrottle.recordDownload(url, error2, cacheKey, manual)

		// When EventBusHolder.isEnabled() is true the task fails with the internetAccessLocked
		// error and no request is made.
		if (EventBusHolder.isEnabled()) {
			val e = RsError("internetAccessLocked", "Update error")
			e.internalMessage = "InternetAccessLocked"
			errorFinish(e)
			return
		}

		val request: Request

		try {
			val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

			for (m in parts) {
				val value = m.value
				// String values become plain fields, FormPart values become file parts reporting
				// upload progress through PhotoUploadListener, and any other type throws
				// IllegalStateException, which the catch below does not handle.
				when (value) {
					is String -> builder.addFormDataPart(m.key, value)
					is FormPart -> builder.addFormDataPart(m.key, value.fileName, ProgressRequestBody(value.data, PhotoUploadListener(value, this), checkNotNull(value.contentType.toMediaTypeOrNull())))
					else -> {
						throw IllegalStateException("Unexpected value type: $value")
					}
				}
			}

			// A malformed url makes Request.Builder throw IllegalArgumentException, which ends the
			// task with an error.
			request = Request.Builder().url(url).post(ProgressRequestBody2(builder.build(), null)).build()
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
					// Non-2xx statuses become an HttpError with the code and status message,
					// dropped if the task was cancelled meanwhile.
					if (!response.isSuccessful) {
						val errorText = response.message
						val e = HttpError(response.code, LocaleManager.getString("Error"), errorText)
						Clock.threadHost().remove { if (!isCancelled()) errorFinish(e) }
						return
					}
					responseHeaders = response.headers.associate { it.first to it.second }
					// The whole body is read on the callback thread, which drives the step 1
					// progress through the wrapped body before completion is handed over.
					body = response.body?.byteStream()?.readBytes()
					responseContentType = response.body?.contentType()?.toString()
					Clock.threadHost().remove { task.done() }
				}
			}
		})
	}

	private fun handleFailure(e: IOException) {
		if (isCancelled()) return

		// A failure while NetworkMonitor reports no connection becomes noConnection; any other
		// IOException becomes loadError.
		if (!NetworkMonitor.isConnected) {
			errorFinish(RsError("noConnection", LocaleManager.getString("No connection"), e.message))
			return
		}

		errorFinish(RsError("loadError", LocaleManager.getString("Update error"), e.message))
		return
	}

	private class UploadProgressForwarder(private val task: MultipartUploadTask) : (Int) -> Unit {
		override fun invoke(progress: Int) {
			task.reportDownloadProgress(progress)
		}

	}

	class PhotoUploadListener(private val part: BinaryTask.FormPart, private val task: MultipartUploadTask) : ProgressListener {
		private var startTime: Long = 0

		override fun onProgress(bytesSent: Long, totalBytes: Long) {
			// Example: 256 of 1024 bytes gives 25, which postProgress turns into 12 overall.
			val percentage = (bytesSent.toFloat() / totalBytes * 100f).toInt()
			print("onProgress(), uploading photo: $percentage%")
			task.reportUploadProgress(percentage)
		}

		override fun onStart() {
			print("photo upload started: ${part.data.size} bytes ")
			startTime = Clock.nowMillis()
		}

		override fun onFinish() {
			print("photo upload finished")
			task.expectedLength = Clock.nowMillis() - startTime
		}
	}
}
