package viewutil

import android.graphics.Insets
import android.view.WindowInsets

/**
 * The system bars' insets of a window, and their consumption once a view has applied them.
 */
object InsetsUtils {
    @JvmStatic
    fun systemBarInsets(insets: WindowInsets): Insets {
        @Suppress("DEPRECATION")
        return insets.systemWindowInsets
    }

    @JvmStatic
    fun consume(insets: WindowInsets): WindowInsets {
        @Suppress("DEPRECATION")
        return insets.consumeSystemWindowInsets()
    }
}
