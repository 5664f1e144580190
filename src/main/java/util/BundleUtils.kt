package util

import android.content.Context
import android.os.Bundle
import app.util.ContextUtils
import kotlin.math.roundToInt

/**
 * Pixels for a length in dp on the context's screen.
 */
fun dpToPx(context: Context?, dp: Int): Int {
    return (dp * checkNotNull(context).resources.displayMetrics.density).roundToInt()
}

/** An activity is available until it is finishing or destroyed; any other context always is. */
val Context.isAvailable: Boolean
    get() = ContextUtils.isAvailable(this)

fun Bundle.requireString(key: String): String = checkNotNull(getString(key)) { "argument $key missing" }

/**
 * The bundle's entries as a map, keys in the bundle's order.
 */
@Suppress("DEPRECATION")
fun Bundle.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in keySet()) map[key] = get(key)
    return map
}

/**
 * Writes each entry of the map into the bundle under its key, by the value's type.
 */
fun copyMapToBundle(map: Map<String, Any?>, bundle: Bundle) {
    for ((key, value) in map) {
        when (value) {
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is java.io.Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException("Unsupported value for $key: $value")
        }
    }
}
