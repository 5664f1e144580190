/*
 * Downloads a URL into a directory as a task. doStart or doRetry creates a main-thread coroutine
 * scope, and startDownload launches one coroutine in it. That coroutine makes the directory and
 * names the file after the URL's last path segment. It then streams the response body on the IO
 * dispatcher into a temporary ".download" file, posting percent progress on the main thread. Once
 * the body is written, and unless the task is cancelled, the temp file is renamed to the target
 * and the task ends with done or errorFinish. Exceptions thrown in the coroutine go to
 * DownloadErrorHandler, and doFinish and doRetry cancel the whole scope, stopping any running
 * download.
 */
package app.net

import app.analytics.Analytics2
import android.net.Uri
import app.locale.LocaleManager
import debug.DebugFlags
import java.io.File
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.core.RsError
import rs.core.print
import rs.core.file.DirectoryPath
import rs.core.task.TaskEvent

class DownloadTask(url: String, destinationPath: String) : AbstractDownloadTask(url, destinationPath) {

	private var request: Request? = null
	private var scope: CoroutineScope? = null
	private var job: Job? = null

	override fun doFinish(e: TaskEvent) {
		cancelJob()
	}

	override fun doRetry(manual: Boolean) {
		error = null
		cancelJob()
		scope = CoroutineScope(Dispatchers.Main)
		startDownload(manual)
	}

	override fun doStart() {
		scope = CoroutineScope(Dispatchers.Main)
		startDownload(manual = manual)
	}

	/**
	 * Cancelling the scope also cancels the job launched in it. Both fields are cleared so the
	 * next start builds a fresh scope, because a cancelled scope cannot run new coroutines.
	 */
	private fun cancelJob() {
		scope?.also {
			it.cancel()
			job = null
			this.scope = null
		}
	}

	private fun startDownload(manual: Boolean) {
		// When EventBusHolder reports enabled, the task fails at once with internetAccessLocked
		// and no coroutine is launched.
		if (EventBusHolder.isEnabled()) {
			val e = RsError("internetAccessLocked", LocaleManager.getString("Update error"))
				.apply { setInternalMessage("InternetLock activated") }
			errorFinish(e)
			return
		}
		val handler = DownloadErrorHandler(CoroutineExceptionHandler.Key, this)
		job = scope?.launch(handler) {
			val file = File(destinationPath)
			val (target, temp) = withContext(Dispatchers.IO) {
				file.mkdirs()
				// If the URL has no path segment, checkNotNull throws here and
				// DownloadErrorHandler reports the failure.
				val fileName = checkNotNull(Uri.parse(url).lastPathSegment)
				val target = File(file, fileName)
				// Bytes go to a sibling .download file first, so the target name only appears once
				// the body is fully written; any leftover from an earlier attempt is removed.
				target to File(file, "${target.name}.download").also {
					if (it.exists()) it.delete()
				}
			}
			HashMap<String, String>().apply {
				this["name"] = target.name
			}.also {
				Analytics2.logEvent("download_file", it)
				print("HttpDownload", "download_file, path=${target.path}")
			}
			DownloadThrottle.recordDownload(url, constructionStack, name, manual)

			val request = Request.Builder().url(url).addHeader("Cache-Control", "no-cache")
				.apply { if (manual) addHeader("manual", "true") }
				.build()
			this@DownloadTask.request = request

			withContext(Dispatchers.IO) {
				print("HttpDownload", "performing request $url")
				val response = ClientHolder.client.newCall(request).execute()
				print("HttpDownload", "performing response=$response $url")
				// A status outside 200 to 299 closes the response and throws, so the handler fails
				// the task.
				if (!response.isSuccessful) {
					response.close()
					throw IOException("Error response code ${response.code}")
				}
				response.body?.run {
					val max = contentLength()
					source().use { source ->
						temp.sink().buffer().use { sink -> sink.run {
							var total = 0L
							while (true) {
								// Reads up to 8 KiB per pass; emit pushes the buffered bytes to
								// the temp file before progress is posted on the main thread.
								val read = source.read(buffer, 8L * 1024L)
								if (read == -1L) break
								emit()
								total += read
								// Example: total 4096 of max 8192 gives 50. The cap keeps it at
								// 100 when more bytes arrive than declared. An unknown length (-1)
								// gives 0.
								val progress = (100L * total / max).toInt().coerceIn(0, 100)
								withContext(Dispatchers.Main) {
									if (DebugFlags.enabled) print("HttpDownload", "downloadProgress: $progress of 100 for $url")
									this@DownloadTask.progress(progress, 100)
								}
							}
							flush()
							close()
						} }
						source.close()
					}
				}
			}

			print("HttpDownload", "onDownloadComplete(), uri=$url")
			// A cancelled task leaves the temp file unrenamed and reports nothing.
			if (isCancelled) return@launch
			val renamed = temp.renameTo(target)
			resultFile = DirectoryPath(target.absolutePath)
			if (renamed) {
				onDownloadSuccess()
			} else {
				print("HttpDownload", "downloadFile: ERROR renaming ${temp.absolutePath} to ${target.absolutePath}")
				val message = LocaleManager.getString("Error")
				errorFinish(RsError("error", message, "Error saving download file"))
			}
		}
	}

	private fun onDownloadSuccess() {
		val file = checkNotNull(resultFile)
		print("HttpDownload", "Download success, file path=${file.path}, exists=${file.exists()}")
		done()
	}

	class DownloadErrorHandler(key: CoroutineExceptionHandler.Key, private val task: DownloadTask) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

		override fun handleException(context: CoroutineContext, e: Throwable) {
			val uri = task.url
			print("HttpDownload", "onDownloadError(), error=$e, uri=$uri")
			val statusId: String
			var status = LocaleManager.getString("Network error")
			// Picks noConnection when NetworkMonitor reports no connectivity and otherwise
			// loadError, each with a matching localized status.
			when {
				!NetworkMonitor.isConnected -> {
					status = LocaleManager.getString("No connection")
					statusId = "noConnection"
				}
				else -> {
					statusId = "loadError"
				}
			}
			val error = RsError(statusId, task.error, status).apply { setInternalMessage("url=${task.url}") }
			task.errorFinish(error)
		}
	}

	companion object
}
