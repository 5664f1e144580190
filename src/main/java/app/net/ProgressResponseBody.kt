package app.net

import runtime.Clock
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.core.print
import rs.core.task.Task2

class ProgressResponseBody
/**
 * A [ResponseBody] that reports reading progress of underlying ResponseBody.
 *
 * @param listener A callback for receiving progress updates (0..100). May be null (default value)
 */
    (private val progressTask: Task2?, private val responseBody: ResponseBody, private val listener: ((Int) -> Unit)? = null) : ResponseBody() {

	// The wrapped source is created once, so every caller reads from the same progress-counting
	// stream.
	private val source by lazy { createSource() }

	override fun contentLength() = responseBody.contentLength()

	override fun contentType() = responseBody.contentType()

	override fun source() = source

	private fun createSource() = wrapSource(responseBody.source()).buffer()

	private fun wrapSource(source: Source) = ProgressSource(source)

	/**
	 * Source implementation that tracks number of bytes read.
	 */

	private inner class ProgressSource(source: Source) : ForwardingSource(source) {

		/**
		 * Total number of bytes read from source.
		 */
		private var bytesRead = 0L

		override fun read(sink: Buffer, byteCount: Long): Long {
			val read = super.read(sink, byteCount)

			// -1 marks end of stream, so it is not added to the count.
			if (read != -1L) bytesRead += read

			val e = progressTask
			// Progress is reported on the host thread; contentLength() is -1 when the length is
			// unknown.
			if (e != null) Clock.threadHost().remove {
				print("main-progress ${bytesRead}/${this@ProgressResponseBody.contentLength()}")
				e.progress(bytesRead.toInt(), this@ProgressResponseBody.contentLength().toInt())
			}

			// Example: 512 of 2048 bytes gives 25. With an unknown length of -1 the result is
			// negative, so it is only reported when the length is known.
			val progress = (bytesRead.toFloat() / this@ProgressResponseBody.contentLength() * 100f).toInt()
			if (this@ProgressResponseBody.contentLength() > 0) listener?.invoke(progress)
			return read
		}
	}
}
