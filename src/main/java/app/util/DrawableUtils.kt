package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtils {
    /** The drawable [id], tinted with [color] (a mutated copy, so other users keep theirs). */
    @JvmStatic
    fun getTintedDrawable(context: Context, id: Int, color: Int): Drawable {
        val drawable = DrawableCompat.wrap(checkNotNull(ContextCompat.getDrawable(context, id)).mutate())
        DrawableCompat.setTint(drawable, color)
        return drawable
    }
}
