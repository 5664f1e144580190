/*
 * Base lifecycle for a guide hosted by a GuideController. start() subscribes to the window's
 * timer, pause, refresh, UI-mode and visibility signals, records the initial suspend state and
 * calls onStart; each signal then recomputes suspension on the main thread. A delay timer's tick
 * marks a timeout and by default finishes the guide. finish() must follow start(): it
 * unsubscribes, runs onFinish, clears the host's current guide, emits finishEvent and then
 * dismisses, while dismiss() runs onDispose at most once.
 */
package app.guide

import app.analytics.Logger
import app.tablet.LandscapeHudScreen
import app.time.DelayTimer
import runtime.Clock
import app.window.AppWindow
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

abstract class Guide {

    protected val controller: AppWindow
        get() = host.window

    protected val host: GuideController

    protected val win: GuideController
        get() = host

    val isFinished: Boolean
        get() = finished

    @get:JvmName("cancelledValue")
    val isCancelled: Boolean
        get() = finishRequested

    open fun isCancelled(): Boolean = finishRequested

    protected fun view(): LandscapeHudScreen {
        controller.glThreadController.assertThread()
        return controller.glView.screen
    }

    /**
     * Guide is active. Becomes inactive after it finishes.
     */
    var active: Boolean = false

    /**
     * Set when the guide was finished through requestFinish()
     */
    var finishRequested: Boolean = false

    var timedOut: Boolean = false

    protected var finished: Boolean = false
    protected var suspended: Boolean = false
    private var timerRunning: Boolean = false

    var finishEvent = FunctionSignal()

    /**
     * Starts with a delay of 1000; its tick, connected in init, is the timeout, and restartTimer
     * swaps the delay.
     */
    private val timer = DelayTimer(1000L, 1)

    private val refreshStateAction = { updateActivation() }

    private val onTimerStart = { _: Any? -> startTimerTick() }

    private val onTimerStop = { _: Any? -> stopTimerTick() }

	private val windowModeListener = object : ObjectEventListener<Any?> {
		override fun onEvent(o: Any?) {
			onRefreshRequested()
		}
	}

	private val onUiModeChanged = { _: Any? -> onInspectorChanged() }

	private val onVisibilityChanged = { _: Any? -> onHudChanged() }

    init {
        timer.tickEvent.connectFunction(::onTimeout)
    }

    protected abstract fun onStart()

    protected open fun onDispose() {}

    protected open fun onFinish() {}

    protected open fun onActivated() {}

    protected open fun onDeactivated() {}

    private fun updateActivation() {
        // The guide lives on the main thread (its timer, the models it reads); the window's
        // signals may come from the GL thread and are passed on by scheduleRefresh.
        val clock = Clock.mainThread()
        clock.assertThread()
        val shouldSuspend = shouldSuspend()
        // Hooks fire only when the suspend state changes: onActivated on entering suspension,
        // onDeactivated on leaving it.
        if (this.suspended == shouldSuspend) return
        this.suspended = shouldSuspend
        if (shouldSuspend) {
            onActivated()
        } else {
            onDeactivated()
        }
    }

    private fun onWindowModeChange(e: Any?) {
        scheduleRefresh()
    }

    private fun onRefreshRequested() {
        updateActivation()
    }

    private fun shouldSuspend(): Boolean {
        // Suspended if the window is preloaded, the game is busy, items are pending or the window
        // mode is anything but REGULAR.
        return controller.isPreloaded() || controller.gameController.isBusy() || controller.hasPendingItems() || controller.windowMode != AppWindow.WindowMode.REGULAR
    }

    private fun onHudChanged() {
        updateActivation()
    }

    private fun onInspectorChanged() {
        updateActivation()
    }

    /**
     * Remembers whether the timer was running before stopping it, so stopTimerTick restarts it
     * only in that case; a timer that was already stopped stays stopped.
     */
    private fun startTimerTick() {
        timerRunning = timer.isRunning()
        timer.stop()
        updateActivation()
    }

    private fun stopTimerTick() {
        if (timerRunning) {
            timer.start()
        }
        updateActivation()
    }

    private fun scheduleRefresh() {
        val clock = Clock.mainThread()
        clock.post(refreshStateAction)
    }

    fun restartTimer(delay: Long) {
        // Cancels any countdown in progress so the new delay counts from now.
        timer.cancel()
        timer.setDelay(delay)
        timer.start()
    }

    fun start() {
        active = true

        controller.timerStartSignal.connectFunction(onTimerStart)
        controller.timerStopSignal.connectFunction(onTimerStop)
        controller.pauseSignal.connectFunction(::onWindowModeChange)
        controller.gameController.refreshSignal.addListenerNow(windowModeListener)

        controller.uiModeSignal.connectFunction(onUiModeChanged)
        controller.visibilitySignal.connectFunction(onVisibilityChanged)

        // Set without calling the hooks, so only later transitions from this state reach them.
        suspended = shouldSuspend()

        onStart()
    }

    fun requestFinish() {
        // Set before finishing so finishEvent listeners can tell a cancelled guide from one that
        // ran its course.
        finishRequested = true
        finish()
    }

    fun pauseTimer() {
        timer.stop()
    }

    fun finish() {
        // A second finish is logged and ignored, before any signal is disconnected twice or hooks
        // run again.
        if (!active) {
            Logger.putValue("this", toString())
            Logger.logException(IllegalStateException("Guide was finished, skipped"))
            return
        }
        active = false
        timer.stop()
        controller.timerStartSignal.disconnectFunction(onTimerStart)
        controller.timerStopSignal.disconnectFunction(onTimerStop)
        controller.pauseSignal.disconnectFunction(::onWindowModeChange)
        controller.gameController.refreshSignal.unsubscribe(windowModeListener)

        controller.uiModeSignal.disconnectFunction(onUiModeChanged)
        controller.visibilitySignal.disconnectFunction(onVisibilityChanged)

        onFinish()
        // Clearing the host before emitting lets listeners start the next guide; listeners that
        // call dismiss during the emit make the dismiss below return at once.
        host.clearCurrentGuide(this)
        finishEvent.emit(this)
        dismiss()
    }

    fun onTimeout(timer: DelayTimer) {
        timedOut = true
        onSkipped()
    }

    protected open fun onSkipped() {
        finish()
    }

    /**
     * Releases the guide, finishing it first if it is still active
     */
    fun dismiss() {
        if (finished) return
        finished = true
        timer.stop()
        timer.tickEvent.disconnectFunction(::onTimeout)
        // Dismissing a guide that is still active runs the whole finish path with finishRequested
        // set; that finish's own dismiss call returns early because finished is already true.
        if (active) {
            requestFinish()
        }
        onDispose()
    }

    constructor(host: GuideController) {
        this.host = host
    }
}
