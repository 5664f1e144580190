package app.util

import android.os.Bundle
import androidx.core.os.bundleOf

/** Turns a map of values into a Bundle (the types Bundle can hold). */
object BundleConverter {
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle {
        return bundleOf(*map.toList().toTypedArray())
    }
}
