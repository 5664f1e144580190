package app.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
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

    /**
     * The accent, background and text colors of a theme style, read from [attrs] in that order
     * (e.g. colorAccent, colorBackground, textColorPrimary); the text color also as the theme
     * gives it in night mode.
     */
    class ThemeAttributes(
        val accentColor: Int,
        val backgroundColor: Int,
        val textColor: Int,
        val darkModeTextColor: Int,
    )

    @JvmStatic
    fun obtainThemeAttributes(context: Context, styleRes: Int, attrs: IntArray): ThemeAttributes {
        val day = context.obtainStyledAttributes(styleRes, attrs)
        val config = Configuration(context.resources.configuration)
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        val night = context.createConfigurationContext(config).obtainStyledAttributes(styleRes, attrs)
        try {
            // Only the attributes asked for are read: a caller asking one colour gets it as accentColor.
            val color = { a: android.content.res.TypedArray, i: Int -> if (i < attrs.size) a.getColor(i, 0) else 0 }
            return ThemeAttributes(color(day, 0), color(day, 1), color(day, 2), color(night, 2))
        } finally {
            day.recycle()
            night.recycle()
        }
    }

    /**
     * The drawable of a resource id drawn into a bitmap of its intrinsic size; null when the
     * resource holds no drawable or the drawable has no size.
     */
    @JvmStatic
    fun drawableToBitmap(context: Context, id: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, id) ?: return null
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /** The drawable of a resource id; throws when the resource holds none. */
    @JvmStatic
    fun getDrawableOrThrow(context: Context, id: Int): Drawable {
        return checkNotNull(ContextCompat.getDrawable(context, id)) { "No drawable for $id" }
    }
}
