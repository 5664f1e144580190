package app.util

import android.os.Bundle
import util.requireString
import util.toMap

/** A Bundle's entries as plain values (util's Bundle functions under the names these callers use). */
object BundleUtils {
    @JvmStatic
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.toMap()

    @JvmStatic
    fun getRequiredString(bundle: Bundle, key: String): String = bundle.requireString(key)
}
