/*
 * A Script that runs its ExecutionMode action once and then finishes itself.
 */
package script

import platform.ExecutionMode
import app.time.DelayTimer
import rs.core.event.ObjectEventListener

class ActionScript(private var action: ExecutionMode?) : Script() {

    private var sequence: DelayTimer? = null

    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleTimer(value as DelayTimer)
        }

        fun handleTimer(value: DelayTimer) {
            performAction()
        }
    }

    private fun performAction() {
        action?.run()
        // If the action cancelled the script, cancel has already run finish, so finishing again
        // would only log a severe error.
        if (this.cancelled) {
            return
        }
        this.finish()
    }

    override fun onRun() {
        if (sequence == null) {
            // The action runs synchronously here, so the script can already be finished when
            // start() returns.
            performAction()
            return
        }

        val s = sequence!!
        s.cancel()
        s.start()
    }
}
