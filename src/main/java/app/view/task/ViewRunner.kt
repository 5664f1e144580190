/*
 * Base for a view task with a running flag. start and stop must alternate, and each throws an
 * Error when called out of turn; stop emits events after onStop.
 */
package app.view.task

import xd.YoGlView
import app.track.RsBox
import rs.core.event.FunctionSignal

abstract class ViewRunner (view: YoGlView): RsBox() {
    @JvmField
    protected var view: YoGlView

    private var running: Boolean = false

    @JvmField
    var enabled : Boolean = false

    val events = FunctionSignal()

    init {
        this.view = view
        setClipEnabled(true)
    }

    fun stop() {
        if (!running) {
            throw Error("Not running")
        }
        onStop()
        running = false
        events.emit(null)
    }

    fun execute(callback: () -> Unit) {
        // Forwards without checking the running flag.
        onExecute(callback)
    }

    fun start() {
        if (running) {
            throw Error("Already running")
        }

        onStart()
        running = true
    }

    protected abstract fun onStop()

    protected abstract fun onStart()

    protected abstract fun onExecute(callback: () -> Unit)
}
