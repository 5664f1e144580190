package yo.host.service

import app.host.Host

/**
 * Passes the host's start and option changes on to the ongoing notification's controller, which
 * decides whether its service runs.
 */
class ServiceController {
    private var started = false

    fun start() {
        if (started) {
            return
        }
        started = true
        Host.ongoingNotificationController?.onHostStart2()
    }

    /** Changes before start are left to the state taken at start. */
    fun onOptionsChange() {
        if (!started) {
            return
        }
        Host.ongoingNotificationController?.onOptionsChanged()
    }
}
