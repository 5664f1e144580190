package app.util

import android.os.Bundle
import util.copyMapToBundle

/** Plain values written into a Bundle: the counterpart of BundleUtils.toMap (util's copyMapToBundle). */
object MapBundles {
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle = toBundleOrThrow(map)

    /** Throws on a value a Bundle can't hold. */
    @JvmStatic
    fun toBundleOrThrow(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        copyMapToBundle(map, bundle)
        return bundle
    }
}
