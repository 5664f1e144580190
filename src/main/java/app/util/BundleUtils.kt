package app.util

import android.os.Bundle

/** Reads a Bundle's entries as plain values. */
object BundleUtils {
    @JvmStatic
    fun toMap(bundle: Bundle): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            map[key] = bundle.get(key)
        }
        return map
    }

    @JvmStatic
    fun getRequiredString(bundle: Bundle, key: String): String =
        bundle.getString(key) ?: throw IllegalArgumentException("missing string argument $key")
}
