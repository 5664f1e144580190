/*
 * Wraps another RequestBody, passing its length and type through while routing the bytes it writes
 * through a CountingSink.
 */
package app.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * A [RequestBody] that counts the bytes written by the underlying RequestBody.
 */
class ProgressRequestBody2(private val delegate: RequestBody, listener: WriteListener?) : RequestBody() {
	private var countingSink: CountingSink? = null

	override fun contentLength(): Long {
		return delegate.contentLength()
	}

	override fun contentType(): MediaType? {
		return delegate.contentType()
	}

	override fun writeTo(sink: BufferedSink) {
		// A new CountingSink is made on each writeTo, so the byte count starts from zero each time
		// the body is written.
		countingSink = CountingSink(sink)
		val bufferedSink = countingSink!!.buffer()
		delegate.writeTo(bufferedSink)

		// flush the buffered data to the countingSink
		bufferedSink.flush()
	}

	interface WriteListener {
	}

	inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
		private var bytesWritten = 0L

		/**
		 * Each chunk is flushed straight through before it is counted.
		 */
		override fun write(source: Buffer, byteCount: Long) {
			super.write(source, byteCount)
			flush()

			bytesWritten += byteCount
		}
	}
}
