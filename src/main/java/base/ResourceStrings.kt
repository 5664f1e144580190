/*
 * Reads a string by resource name from the Android system package. When getIdentifier finds no
 * such name it returns 0, and defaultValue is returned unchanged.
 */
package base

import android.content.res.Resources

object ResourceStrings {
    @JvmStatic
    fun getSystemString(id: String?, defaultValue: String): String {
        var defaultValue = defaultValue
        val resId = Resources.getSystem().getIdentifier(id, "string", "android")
        if (resId != 0) {
            defaultValue = Resources.getSystem().getString(resId)
        }
        return defaultValue
    }
}
