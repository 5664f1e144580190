package rs.core.task

import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import app.time.DelayTimer

class TimeoutTask(
    millis: Long,
    /**
     * Child task
     */
    private val childTask: Task2,
) : Task2() {

    /**
     * Set when the timeout elapses.
     */
    var timedOut = false

    /**
     * If true and the child is not running on start, the task is done at once.
     */
    var completeIfChildDone = false

    /**
     * If true, a child error finishes this task as done instead of with the error.
     * By default false.
     */
    private var cancelOnError = false

    /**
     * Emitted when the timeout elapses
     */
    var completionEvent = FunctionSignal()

    /**
     * Timer
     */
    private val timer = DelayTimer(millis, 1)

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // A timeout overrides any earlier child error; the task ends done with timedOut set.
            error = null
            errorEvent = null
            timedOut = true
            completionEvent.emit(null)
            done()
        }
    }

    init {
        timer.tickEvent.connect(timerListener)
    }

    private val childProgressListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            progress(this@TimeoutTask.getChild().units, this@TimeoutTask.getChild().totalUnits)
        }
    }

    private val childErrorListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            retranslateOnError(value)
        }
    }

    private val childFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // A cancelled child leaves finishing to this task's own cancel path or the timer.
            if (this@TimeoutTask.getChild().isCancelled) {
                return
            }

            val error = this@TimeoutTask.getChild().error
            if (error != null) {
                if (isCancelOnError()) {
                    done()
                }
                else {
                    errorFinish(error)
                }
                return
            }
            done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        timer.cancel()
        timer.tickEvent.disconnect(timerListener)
        childTask.onErrorSignal.disconnect(childErrorListener)
        childTask.onFinishSignal.disconnect(childFinishListener)
        childTask.onProgressSignal.disconnect(childProgressListener)
        // Only a cancel of this task cancels the child; on timeout or error the child keeps
        // running.
        if (isCancelled && !childTask.isFinished) {
            childTask.cancel()
        }
    }

    override fun doStart() {

        // With completeIfChildDone, a child that is not running counts as already finished.
        if (completeIfChildDone && !childTask.isRunning) {
            done()
            return
        }

        childTask.onErrorSignal.connect(childErrorListener)
        childTask.onFinishSignal.connect(childFinishListener)
        childTask.onProgressSignal.connect(childProgressListener)

        // A child already running is watched, not restarted.
        if (!childTask.isRunning) {
            childTask.start()
        }

        timer.start()
    }


    fun getChild(): Task2 {
        return this.childTask
    }

    /**
     * If true, a child error finishes this task as done instead of with the error.
     * By default false.
     */
    fun isCancelOnError(): Boolean {
        return cancelOnError
    }

    fun setCancelOnError(value: Boolean) {
        cancelOnError = value
    }
}
