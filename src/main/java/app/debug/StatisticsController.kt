package app.debug

import android.content.Intent
import app.analytics.Analytics2

/** Reports the main screen's use: the app-ready moment and the intents it was opened with. */
class StatisticsController(private val fragment: MainFragment) {
    private var isDisposed = false

    fun onAppReady() {
        if (isDisposed) return
        Analytics2.logEvent("main_screen_ready", null)
    }

    fun onIntent(intent: Intent) {
        if (isDisposed) return
        val action = intent.action ?: return
        Analytics2.logEvent("main_screen_intent", mapOf("action" to action))
    }

    fun dispose() {
        isDisposed = true
    }
}
