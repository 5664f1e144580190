package app.time

import runtime.Clock
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.thread.ThreadController

class DelayTimer(
        delay0: Long,
        repeatCount0: Int
) {
    private var priority = 0
    private var myTag: String? = null
    private var stopRequested = false
    private var tickCount = 0
    private val thread: ThreadController
    private var myRunning: Boolean
    private var startedAt: Long = 0

    /**
     * Interval between ticks.
     */
    private var myDelay: Long
    private var repeatCount: Int

    // The timer's settings as properties, for callers that read and set them so; a set goes
    // through the setter (a new delay restarts a running timer).

    var delay: Long
        @JvmName("delayValue") get() = getDelay()
        @JvmName("delayValue") set(value) = setDelay(value)

    var running: Boolean
        @JvmName("runningValue") get() = isRunning()
        @JvmName("runningValue") set(value) = setRunning(value)

    var isRunning: Boolean
        @JvmName("isRunningValue") get() = isRunning()
        @JvmName("setRunningValue") set(value) = setRunning(value)

    var tag: String?
        @JvmName("tagValue") get() = getTag()
        @JvmName("tagValue") set(value) = setTag(value)
    val tickEvent = FunctionSignal()

    val onTick: FunctionSignal
        get() = tickEvent

    constructor (delay0: Long) : this(delay0, 0) {}

    private fun tick() {
        if (thread.isRunning) {
            if (!myRunning) return
            tickCount += 1
            // The tick that reaches the repeat count stops the timer but still emits, so listeners
            // see the last tick; a count of 0 repeats forever.
            if (repeatCount != 0 && tickCount >= repeatCount) {
                stop()
            }
            // Cleared just before emitting so a stop() made by a listener during this tick blocks
            // the next scheduling.
            stopRequested = false
            tickEvent.emit(this)
            // The next tick is queued only after listeners run, so the interval counts from the
            // end of each tick.
            if (myRunning && !stopRequested) thread.enqueueDelayed(::tick, myDelay)
        } else thread.cancel(::tick)
    }

    fun getTickCount(): Int {
        return tickCount
    }

    fun getDelay(): Long {
        return myDelay
    }

    fun getElapsed(): Long {
        return Clock.now() - startedAt
    }

    fun getTag(): String? {
        return myTag
    }

    fun getPriority(): Int {
        return priority
    }

    fun isRunning(): Boolean {
        return myRunning
    }

    fun cancel() {
        stop()
    }

    /**
     * Stops the timer and clears its tick count; start counts the delay from then.
     */
    fun reset() {
        stop()
        tickCount = 0
    }

    fun setDelay(value: Long) {
        if (myDelay == value) return
        var delay2 = value
        if (delay2 > Long.MAX_VALUE) {
            Logger.addValue("delay", delay2)
            Logger.logException(IllegalStateException("RsTimer.setDelay(), delay is too big, shrinked"))
            delay2 = Long.MAX_VALUE
        }
        // A running timer restarts, so the new delay applies from now on and the tick count
        // resets.
        if (myRunning) {
            stop()
            this.myDelay = delay2
            start()
        } else this.myDelay = delay2
    }

    fun setTag(value: String?) {
        myTag = value
    }

    fun setRunning(value: Boolean) {
        if (myRunning == value) return
        if (value) start() else stop()
    }

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    fun start() {
        if (myRunning) return
        // The tick count resets on start only for a limited timer.
        if (repeatCount != 0) tickCount = 0
        myRunning = true
        startedAt = Clock.now()
        thread.enqueueDelayed(::tick, myDelay)
    }

    fun stop() {
        if (!myRunning) return
        myRunning = false
        stopRequested = true
        // Removes the pending delayed tick, so no further tick runs.
        thread.enqueue(::tick)
        tickCount = 0
    }

    init {
        // Ticks run on the thread the timer was made on, or on the default thread when there is
        // none.
        thread = Clock.currentThread() ?: Clock.defaultThread()
        var delay: Long = delay0
        if (delay > Long.MAX_VALUE) {
            Logger.addValue("delay", delay)
            Logger.logException(IllegalStateException("RsTimer(), delay is too big, , shrinked"))
            delay = Long.MAX_VALUE
        }
        myRunning = false
        this.myDelay = delay
        repeatCount = repeatCount0
    }

    companion object

    private var lastTickAt = 0L

    /**
     * Milliseconds between the last tick and the one before it (for the first tick after start,
     * since start), so a listener can advance by the time that really passed.
     */
    var tickDelta = 0L
        private set

    init {
        // Added first, so tickDelta is already current when the other listeners run.
        tickEvent.add(ObjectEventListener<DelayTimer> {
            val now = Clock.now()
            tickDelta = now - maxOf(lastTickAt, startedAt)
            lastTickAt = now
        })
    }
}
