package app.ui

import android.view.View
import rs.core.event.FunctionSignal

/**
 * The splash over the main screen: start() fades it out once the landscape shows; onFinish is
 * emitted when it is gone.
 */
class SplashController(private val view: View) {
    val onFinish = FunctionSignal()

    fun start() {
        view.animate()
            .alpha(0f)
            .setDuration(FADE_MS)
            .withEndAction { onFinish.emit(null) }
            .start()
    }

    companion object {
        private const val FADE_MS = 300L
    }
}
