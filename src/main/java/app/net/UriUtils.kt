/*
 * Small string helpers over android.net.Uri and Base64Codec.
 */
package app.net

import android.net.Uri
import app.codec.Base64Codec

object UriUtils {
	fun getFileName(uri: String): String {
		// Throws IllegalStateException when the URI has no last path segment.
		return checkNotNull(Uri.parse(uri).lastPathSegment)
	}

	/**
	 * Any decoding exception yields null.
	 */
	fun decodeBase64(value: String) = try {
		Base64Codec.decode(value)
	} catch (e: Exception) {
		null
	}

	fun encodeUriComponent(value: String): String {
		return Uri.encode(value)

	}
}
