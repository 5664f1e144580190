/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package app.image2

import java.security.MessageDigest

object Md5Util {
    fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking with 0xff maps negative bytes into 0..255, and the padding keeps each byte
            // at two characters, so 0x0a gives "0a".
            var s = Integer.toHexString(b.toInt() and 0xff)
            while (s.length < 2) s = "0$s"
            sb.append(s)
        }
        return sb.toString()
    }
}
