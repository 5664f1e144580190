package util

object StringUtil {
    /** "true" or "false", as analytics properties take booleans. */
    @JvmStatic
    fun formatBoolean(value: Boolean): String {
        return if (value) "true" else "false"
    }
}
