/*
 * Runs one editor page's start/finish cycle. start sets running and calls doStart. finish, which
 * cancel and done also use, needs running, calls doFinish, clears the flag and dispatches onFinish
 * with the error or null.
 */
package yo.lib.mp.window.edit

import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.thread.ThreadController

abstract class Page {
    lateinit var host: EditLandscapeController
    private var running = false
    val onFinish = FunctionSignal()
    var isNextButtonRequired = true
    var showTitle = true
    var showUpButton = true

    fun cancel() {
        finish(null)
    }

    protected abstract fun doStart()

    protected abstract fun doFinish()

    fun done() {
        finish(null)
    }

    fun finish(error: RsError? = null) {
        print("AuthorLandscape.Wizard", "finish " + this)
        if (!this.running) {
            throw Error("Not running")
        }
        doFinish()
        // Cleared before dispatch, so listeners may restart this page.
        this.running = false
        onFinish.dispatch(error)
    }

    val glThreadController: ThreadController
        get() = host.win.glThreadController

    val isRunning: Boolean
        get() = this.running

    fun start() {
        print("AuthorLandscape.Wizard", "start " + this)
        if (this.running) {
            throw Error("Already running")
        }
        this.running = true
        doStart()
    }
}
