package session

import analytics.SessionTracker
import rs.core.p

/** Keeps the time the current session started. */
class DefaultSessionTracker : SessionTracker {
    var startTimeMs = 0L
        private set

    override fun start() {
        startTimeMs = System.currentTimeMillis()
        p("Session", "start")
    }
}
