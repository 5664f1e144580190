/*
 * Runs queued scripts one after another, each one optionally after a delay measured by a single
 * reused DelayTimer. onRun takes the first entry, and scriptListener on each child's finishEvent
 * takes the next, finishing the sequence once the queue is empty. A cancelled child cancels the
 * whole sequence, and cancelling the sequence cancels the current child. Entries are removed as
 * they start, so a second run only plays what is left.
 */
package script

import app.time.DelayTimer
import rs.core.event.ObjectEventListener

class SequenceScript : Script() {
    private class Entry(val script: Script, val delay: Long)

    private val queue = ArrayList<Entry>()

    private var currentScript: Script? = null
    private var currentTimer: DelayTimer? = null

    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleTimer(value as DelayTimer)
        }

        fun handleTimer(value: DelayTimer) {
            // The listener removes itself so that later timer ticks do not start the same script
            // again.
            checkNotNull(currentTimer).tickEvent.unsubscribe(this)
            startCurrentScript()
        }
    }

    private val scriptListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleScript(value as ScriptEvent)
        }

        fun handleScript(value: ScriptEvent) {
            // currentScript is cleared before cancel so that onCancel does not cancel the
            // already-cancelled child again.
            if (value.script.cancelled) {
                currentScript?.finishEvent?.unsubscribe(this)
                currentScript = null
                cancel()
                return
            }
            // A finish that arrives after the sequence itself has ended starts nothing.
            if (!this@SequenceScript.running) {
                return
            }

            startNextScript()
        }
    }

    override fun onCancel() {
        if (currentScript == null) return
        // The listener is removed first so the child's cancel does not reach handleScript and call
        // cancel on this sequence again.
        currentScript!!.finishEvent.unsubscribe(scriptListener)
        val current = currentScript!!
        currentScript = null
        current.cancel()
    }

    override fun onFinished() {
        // The timer is stopped so a pending delay cannot start a child after the sequence has
        // ended.
        if (currentTimer == null) return
        currentTimer!!.stop()
        currentTimer!!.tickEvent.unsubscribe(timerListener)
        currentTimer = null
    }

    override fun onEnabledChanged(value: Boolean) {
        // Forward enable flag to the live child and its timer so they stay paused in
        // lockstep with this wrapper.
        currentTimer?.setRunning(value)
        currentScript?.isEnabled = value
    }

    /**
     * Queues the script with no delay.
     */
    fun add(script: Script) {
        addScript(script)
    }

    fun addScript(script: Script, delay: Long = 0L) {
        queue += Entry(script, delay)
    }

    val scriptCount: Int get() = queue.size

    override fun onRun() {
        startNextScript()
    }

    private fun startCurrentScript() {
        val currentScript = checkNotNull(currentScript)
        // The child starts with the sequence's current enabled flag so it is paused or running in
        // step with it.
        currentScript.isEnabled = this.isEnabled
        currentScript.finishEvent.addListenerNow(scriptListener)
        currentScript.start()
    }

    private fun startNextScript() {
        // An empty queue at onRun finishes the sequence inside its own start().
        if (queue.size == 0) {
            finish()
            return
        }

        // Entries run in insertion order; for example, after add(A) and addScript(B, 500), A
        // starts at once and B starts 500 ms after A finishes.
        val e = queue.removeAt(0)

        currentScript = e.script
        val delayMs = e.delay
        if (delayMs == 0L) {
            startCurrentScript()
            return
        }

        var timer = currentTimer
        // One timer is created lazily and reused for every delayed entry.
        if (timer == null) {
            timer = DelayTimer(1000L, 1)
            currentTimer = timer
        }

        timer.tickEvent.addListenerNow(timerListener)
        timer.setDelay(delayMs)
        // cancel before start restarts the count with the new delay even if the timer was mid-run.
        timer.cancel()
        timer.start()
    }
}
