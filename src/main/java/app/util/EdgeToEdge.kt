package app.util

import android.content.Context

/**
 * Whether the main window draws behind the system bars: MainActivity lays it out edge to edge
 * whenever its context is available (see MainActivity.onPreCreate).
 */
object EdgeToEdge {
    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        return ContextUtils.isAvailable(context)
    }
}
