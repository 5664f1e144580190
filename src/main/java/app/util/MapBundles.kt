package app.util

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** Writes plain values into a Bundle: the counterpart of BundleUtils.toMap. */
object MapBundles {
    /** Values a Bundle can't hold are left out. */
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) put(bundle, key, value)
        return bundle
    }

    /** Throws on a value a Bundle can't hold. */
    @JvmStatic
    fun toBundleOrThrow(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            require(put(bundle, key, value)) { "value of $key can't be put in a Bundle: $value" }
        }
        return bundle
    }

    private fun put(bundle: Bundle, key: String, value: Any?): Boolean {
        when (value) {
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> return false
        }
        return true
    }
}
