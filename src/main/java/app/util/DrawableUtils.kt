package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtils {
    /**
     * A copy of the drawable [resId] tinted with [color] (ARGB); the shared drawable stays as it
     * was.
     */
    @JvmStatic
    fun getTintedDrawable(context: Context, resId: Int, color: Int): Drawable {
        val drawable = checkNotNull(ContextCompat.getDrawable(context, resId)) { "drawable not found, resId=$resId" }
        val tinted = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(tinted, color)
        return tinted
    }
}
