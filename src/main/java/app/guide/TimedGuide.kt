/*
 * Base for guides that start themselves after a countdown of inactivity. onStart subscribes to
 * stage touches and either launches at once, when launchRequested is set, or starts a DelayTimer
 * through updateTimer. Each touch restarts that timer, and its tick marks the guide launched,
 * stamps launchTime and calls the subclass's onLaunch. Until launch, activation changes rebuild or
 * tear down the timer to follow suspended, and onFinish unsubscribes everything. log collects a
 * text trace of these calls, which is embedded in the exceptions thrown on unexpected states.
 */
package app.guide

import runtime.Clock
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.MotionEvent2
import app.time.DelayTimer

abstract class TimedGuide(host: GuideController) : Guide(host) {
    private var launched = false
    /**
     * When true before onStart, the countdown is skipped and onLaunch runs immediately.
     */
    var launchRequested: Boolean = false
    private var launchTime: Long = 0L
    private var timer2: DelayTimer? = null
    protected var log: String = ""

    private fun createTimer(): DelayTimer {
        return DelayTimer(5000, 1)
    }

    protected fun getLaunchTime(): Long {
        return launchTime
    }

    /**
     * This is the only place launched changes, so launchTime records the moment of launch.
     */
    private fun updateLaunched(launched: Boolean) {
        this.launched = launched
        this.launchTime = Clock.now()
    }

    fun isLaunched(): Boolean {
        return launched
    }

    override fun onDispose() {
    }

    protected abstract fun onLaunch()

    override fun onFinish() {
        controller.glView.stage.dispatcher.eventDispatcher.remove(this.touchListener)
        log += "doFinish(), myTimer=myTimer\n"
        this.timer2?.apply {
            stop()
            tickEvent.remove(this@TimedGuide.timerListener)
        }
        timer2 = null
    }

    override fun onActivated() {
        log += "doPaused(), myTimer=" + timer2 + "\n"
        if (this.launched) return
        updateTimer()
    }

    override fun onDeactivated() {
        log += "doResumed(), launched=" + this.launched + ", myTimer=" + timer2 + "\n"
        if (this.launched) return
        updateTimer()
    }

    // Keeps a countdown timer alive only while the guide is not suspended
    private fun updateTimer() {
        val t = this.timer2
        // running is true when no timer is running. Example: not suspended with no timer gives
        // true against false, so a timer is created; suspended with a running timer gives false
        // against true, so it is stopped; the two matching cases return.
        val running = !(t?.isRunning() ?: false)
        if (suspended == running) return

        if (running) {
            // A timer object that exists but has stopped reaches this line and throws, so the
            // field must be cleared whenever the timer stops.
            if (t != null) throw IllegalStateException("myTimer is already created")
            val newTimer = createTimer()
            newTimer.tickEvent.add(this.timerListener)
            newTimer.start()
            this.timer2 = newTimer
        } else {
            t?.apply {
                tickEvent.remove(this@TimedGuide.timerListener)
                stop()
            }
            this.timer2 = null
        }
    }

    override fun onStart() {
        controller.glView.stage.dispatcher.eventDispatcher.add(this.touchListener)
        log += "doStart(), paused=" + suspended + "\n"
        if (launchRequested) {
            updateLaunched(true)
            onLaunch()
        } else {
            updateTimer()
        }
    }

    private val touchListener = object: ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val e = event as MotionEvent2
            // The stage's touches come on the GL thread; the guide and its timer live on the main thread.
            Clock.mainThread().run { onViewTouch(e) }
        }

        fun onViewTouch(e: MotionEvent2) {
            log += """
                doViewTouch(), myTimer=${timer2}, myIsLaunched=${isLaunched()}, paused=${controller.isPaused}

                """.trimIndent()
            if (this@TimedGuide.isLaunched() || this@TimedGuide.suspended) {
                return
            }
            // Only debug builds treat a missing timer as an error; otherwise the touch is ignored.
            if (timer2 == null) {
                if (DebugFlags.enabled) {
                    throw RuntimeException(
                        """
    myTimer is null. this=${this}, myIsDisposing=${this@TimedGuide.isFinished}, myIsCancelled=${this@TimedGuide.finishRequested}, myIsRunning=${this@TimedGuide.active}
    log...${this@TimedGuide.log}
    """.trimIndent()
                    )
                }
                return
            }
            // Any touch restarts the countdown
            val timer = checkNotNull(timer2)
            timer.cancel()
            timer.start()
        }
    }

    private val timerListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            onTimerFired(event as DelayTimer)
        }

        fun onTimerFired(t: DelayTimer) {
            // A tick that arrives while suspended is ignored.
            if (this@TimedGuide.suspended) return
            if (this@TimedGuide.isLaunched()) {
                throw IllegalStateException(
                    "Already launched, log...\n" + this@TimedGuide.log
                )
            }
            updateLaunched(true)
            onLaunch()
        }
    }
}
