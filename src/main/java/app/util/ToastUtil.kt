package app.util

import android.widget.Toast

object ToastUtil {
    /** The Toast length for a message's duration flag: true is the long toast. */
    @JvmStatic
    fun toDuration(isLong: Boolean): Int {
        return if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    }
}
