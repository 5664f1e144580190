package c8

import android.content.Context

object StatusBar {
    /** The system status bar's height in pixels, 0 where the system gives none. */
    @JvmStatic
    fun getHeight(context: Context): Int {
        val res = context.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
