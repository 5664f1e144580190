package app.util

import android.widget.Toast

/**
 * Toast lengths for messages: a long message (true) shows for Toast.LENGTH_LONG, else
 * Toast.LENGTH_SHORT.
 */
object MessageResources {
    fun toastDuration(isLong: Boolean): Int = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT

    @JvmStatic
    fun toToastDuration(isLong: Boolean): Int = toastDuration(isLong)
}
