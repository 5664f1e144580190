package reminder

import rs.core.p

/** The Host's reminder controller: made after load, started only when the app is not restricted. */
class ReminderController {
    var isStarted = false
        private set

    fun start() {
        if (isStarted) {
            return
        }
        isStarted = true
        p("ReminderController", "start")
    }
}
