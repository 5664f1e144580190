package app.util

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ContextUtils {
    /** An activity is available until it is finishing or destroyed; any other context always is. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        if (context is Activity) {
            return !context.isFinishing && !context.isDestroyed
        }
        return true
    }

    /** The values of [attrs] in the theme style [styleRes]; the caller recycles the array. */
    @JvmStatic
    fun obtainThemeAttributes(context: Context, styleRes: Int, attrs: IntArray): TypedArray = context.obtainStyledAttributes(styleRes, attrs)

    /** The drawable of a resource id; throws when the resource holds none. */
    @JvmStatic
    fun getDrawableOrThrow(context: Context, id: Int): Drawable {
        return checkNotNull(ContextCompat.getDrawable(context, id)) { "No drawable for $id" }
    }
}
