package uikit

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/**
 * Tints a progress bar, both its determinate and indeterminate drawables, with a colour resource.
 */
object ProgressBarTint {
    @JvmStatic
    fun setColor(progressBar: ProgressBar, colorId: Int) {
        val tint = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorId))
        progressBar.progressTintList = tint
        progressBar.indeterminateTintList = tint
    }
}
