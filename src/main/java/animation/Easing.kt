package animation

import android.animation.TimeInterpolator
import android.view.animation.AccelerateDecelerateInterpolator

/** Interpolators for animations: default eases in and out. */
object Easing {
    @JvmField
    val default: TimeInterpolator = AccelerateDecelerateInterpolator()
}
