package animation

import app.tween.Tween

/**
 * A timed change (see Tween) whose listeners are told about it as an Animation.
 */
abstract class Animation : Tween() {
    interface Listener : Tween.Listener {
        fun onAnimationEnd(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Tween) {
            onAnimationEnd(animation as Animation)
        }
    }
}
