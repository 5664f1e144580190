/*
 * Runs a timed sequence driven by a DelayTimer. reset subscribes to the timer's tick event and
 * starts the timer. Each tick then moves a state code from 0 to 2 to 3 to 4, firing the start and
 * end listeners and finally asking the target to start the named sound. complete stops the timer,
 * unsubscribes and fires the cancel listener, whether it is reached from the last tick, from a
 * missing name or from finish. Ids come from a counter shared by all instances.
 */
package app.bolt

import app.task.SoundPool2
import app.time.DelayTimer
import rs.core.event.ObjectEventListener

class Bolt(baseValue: Float, delay: Long, startTime: Long, endTime: Long) {
    private var state = 0
    var name: String? = null
    @JvmField
    var weight = 0f
    var baseValue = Float.NaN
    var speedScale = 0f
    var startListener: BoltListener? = null
    var endListener: BoltListener? = null
    var cancelListener: BoltListener? = null
    var target: SoundPool2? = null
    var amount = 0f
    var factor = 0f
    var startTime = 0L
    var endTime = 0L
    var progress: Float = Float.NaN
    var order = -1

    private val timer: DelayTimer = DelayTimer(delay, 1)
    private val id_: String

    /**
     * True only between the first and second tick, while state is 2.
     */
    fun isRunning(): Boolean {
        return state == 2
    }

    fun getId(): String {
        return id_
    }

    /**
     * api for programming
     */
    fun finish() {
        // Ending early from state 2 makes complete fire the end listener before the cancel
        // listener.
        complete()
    }

    /**
     * api for programming
     */
    fun reset() {
        // Setting state back to 0 makes the next tick replay the sequence from the start listener.
        // The listener is added here, not at construction, so tick events are not handled until
        // reset is first called.
        state = 0
        timer.tickEvent.addListenerNow(eventListener)
        timer.start()
    }

    /**
     * internal
     */
    private fun complete() {
        timer.stop()
        timer.tickEvent.unsubscribe(eventListener)
        // Only state 2 still owes an end notification. The tick that handles state 2 has already
        // moved to 3, so the end listener is not called twice.
        if (state == 2) {
            endListener?.onBoltStateChanged(this)
        }
        cancelListener?.onBoltStateChanged(this)
    }

    private val eventListener = ObjectEventListener<Any?> {
        // the sound name is taken before any listener runs
        val currentName = name

        when (state) {
            0 -> {
                state = 2
                startListener?.onBoltStateChanged(this)
                // The second tick is scheduled startTime after the first.
                timer.setDelay(startTime)
                timer.cancel()
                timer.start()
            }
            2 -> {
                state = 3
                endListener?.onBoltStateChanged(this)

                if (currentName != null) {
                    timer.setDelay(endTime)
                    timer.cancel()
                    timer.start()
                } else {
                    // no sound
                    complete()
                }
            }
            3 -> {
                state = 4
                // If name became null since the previous tick, checkNotNull throws
                // IllegalStateException before the sound starts or complete runs.
                target?.startSound(checkNotNull(currentName), amount, factor, 0)
                complete()
            }
        }
    }

    abstract class BoltListener {
        abstract fun onBoltStateChanged(bolt: Bolt)
    }

    init {
        this.baseValue = baseValue
        this.startTime = startTime
        this.endTime = endTime
        // The first instance gets "1", the next "2" and so on; the counter is never reset.
        id_ = "${nextId++}"
    }
    companion object {
        private var nextId = 1L
    }
}
