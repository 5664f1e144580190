package app.codec

import android.util.Base64

/**
 * Base64 text to bytes and back (the standard alphabet, with padding).
 */
object Base64Codec {
    /**
     * Throws IllegalArgumentException on text that is not Base64.
     */
    @JvmStatic
    fun decode(value: String): ByteArray {
        return Base64.decode(value, Base64.DEFAULT)
    }
}
