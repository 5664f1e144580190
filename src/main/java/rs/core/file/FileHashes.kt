package rs.core.file

import java.security.MessageDigest

/**
 * Stable names for folders made from paths: the hex MD5 of the text.
 */
object FileHashes {

    @JvmStatic
    fun hash(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
