package app.ui

import android.view.View
import rs.core.event.FunctionSignal

/**
 * The splash over the main screen: start() fades it out once the landscape shows; onFinish is
 * emitted when it is gone. While paused (permissions being asked) the fade waits for resume().
 */
class SplashController(private val view: View) {
    val onFinish = FunctionSignal()
    private var isPaused = false
    private var isStartPending = false
    private var isFading = false

    fun start() {
        if (isPaused) {
            isStartPending = true
            return
        }
        isFading = true
        view.animate()
            .alpha(0f)
            .setDuration(FADE_MS)
            .withEndAction {
                isFading = false
                onFinish.emit(null)
            }
            .start()
    }

    fun pause() {
        isPaused = true
        if (isFading) isStartPending = true
        view.animate().cancel()
    }

    fun resume() {
        if (!isPaused) return
        isPaused = false
        if (isStartPending) {
            isStartPending = false
            start()
        }
    }

    companion object {
        private const val FADE_MS = 300L
    }
}
