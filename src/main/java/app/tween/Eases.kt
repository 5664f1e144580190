package app.tween

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * The eases tweens run with.
 */
object Eases {
    /** Slow at both ends, fastest in the middle. */
    fun defaultEase(): TimeInterpolator = AccelerateDecelerateInterpolator()
}
