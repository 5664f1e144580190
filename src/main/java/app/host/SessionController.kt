package app.host

import analytics.SessionTracker

/** Starts the session tracker the Host's component factory makes, once the host has loaded. */
class SessionController {
    private var tracker: SessionTracker? = null

    fun start() {
        if (tracker != null) {
            return
        }
        val sessionTracker = Host.factory.createSessionTracker()
        tracker = sessionTracker
        sessionTracker.start()
    }
}
