package app.util

import android.app.Activity
import android.content.Context

object ContextUtils {
    /** An activity is available until it is finishing or destroyed; any other context always is. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        if (context is Activity) {
            return !context.isFinishing && !context.isDestroyed
        }
        return true
    }
}
