/*
 * Runs work on another thread controller and mirrors the outcome on this task's own controller.
 * doStart posts to the target controller, where it either runs an ExecutionMode and posts done
 * back, or builds or takes a target task, connects listeners to its start, progress, error and
 * finish signals, and starts it. Each listener ignores events raised while this task's controller
 * is running; otherwise it posts the handling to this task's controller, which checks this task's
 * state before acting. doCancel and doFinish post target cancellation and listener removal to the
 * target controller.
 */
package rs.core.task

import app.analytics.Logger
import platform.ExecutionMode
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.thread.ThreadController
import app.time2.NameHashes

class ThreadSwitchTask : Task2 {

    /**
     * Listeners are kept in fields so doFinish can disconnect the same instances.
     */
    private val startListener: (TaskEvent) -> Unit = { event -> onTargetStart(event) }
    private val progressListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val taskEvent = value as TaskEvent
            if (this@ThreadSwitchTask.threadController.isRunning) {
                return
            }

            this@ThreadSwitchTask.threadController.post {
                // Progress arriving after this task has stopped running is dropped.
                if (this@ThreadSwitchTask.isRunning) {
                    this@ThreadSwitchTask.progress(taskEvent.baseCount, taskEvent.maxCount)
                }
            }
        }
    }

    private val errorListener: (TaskEvent) -> Unit = { event -> onTargetError(event) }
    private val finishListener: (TaskEvent) -> Unit = { event -> onTargetFinish(event) }

    private var forwardEvents: Boolean
    private var target: Task2?
    private var targetThreadController: ThreadController?
    private var targetRunnable: ExecutionMode? = null
    private var targetTaskBuilder: TaskBuilder? = null

    /**
     * The target is built on the target controller inside doStart; target must still be null at
     * that point, or doStart throws.
     */
    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) : super() {
        this.forwardEvents = true
        this.target = null
        this.targetThreadController = targetThreadController
        this.targetTaskBuilder = targetTaskBuilder
    }

    /**
     * For a lambda that makes the task (a lambda fits both TaskBuilder and ExecutionMode).
     */
    constructor(targetThreadController: ThreadController, build: () -> Task2) : this(targetThreadController, TaskBuilder { build() })

    /**
     * Runs the ExecutionMode on the target controller and finishes once it returns; no target task
     * exists, so doCancel does nothing for this form.
     */
    constructor(targetThreadController: ThreadController, runnable: ExecutionMode) : super() {
        this.forwardEvents = true
        this.target = null
        this.targetThreadController = targetThreadController
        this.targetRunnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    /**
     * Wraps an existing task, whose threadController becomes the target controller; a null
     * controller is rejected at once.
     */
    constructor(target: Task2) : super() {
        this.forwardEvents = true

        this.target = target
        this.targetThreadController = target.threadController
        if (this.targetThreadController == null) {
            throw IllegalStateException("targetThreadController is null")
        }
    }

    /**
     * Re-emits the target's error as this task's own error event, taking over the target's error.
     * The event's onComplete and listener hand completion and the resolve or retry choice back to
     * the target's thread.
     */
    private fun forwardError(event: TaskEvent) {
        val errorEvent = TaskEvent(TaskEvent.errorType)
        errorEvent.target = this
        val t = target ?: throw IllegalStateException("Required value was null.")
        error = t.error
        this.errorEvent = errorEvent
        errorEvent.onComplete = ErrorEventRunnable(errorEvent, t, event)
        errorEvent.listener = ErrorFinishListener(t, event)
        onErrorSignal.emit(errorEvent)
    }

    private fun onTargetFinish(event: TaskEvent) {
        // events emitted on this task's own thread are ignored
        if (this.threadController.isRunning) {
            return
        }
        // Handling is moved to this task's controller so state checks and done or errorFinish run
        // on its own thread.
        threadController.post {
            finishFromTarget()
        }
    }

    /**
     * Maps the target's end onto this task: a cancelled target cancels it, an error ends it with
     * that error, and anything else is done. Nothing happens once this task has stopped running.
     */
    private fun finishFromTarget() {
        if (!this.isRunning) {
            return
        }

        val t = target ?: throw IllegalStateException("Required value was null.")
        if (t.isCancelled) {
            cancel()
            return
        }
        val error = t.error
        if (error != null) {
            errorFinish(error)
        } else {
            done()
        }
    }

    private fun onTargetStart(event: TaskEvent) {
        if (this.threadController.isRunning) {
            return
        }
        threadController.post {
            startIfIdle()
        }
    }

    /**
     * A target start can start this task when it is idle, e.g. when other code starts the target;
     * a finished task stays finished.
     */
    private fun startIfIdle() {
        if (this.isFinished) {
            return
        }
        if (!this.isRunning) {
            start()
        }
    }

    fun setForwardEvents(e: Boolean) {
        forwardEvents = e
    }

    /**
     * There is nothing to cancel while target is null, as in the ExecutionMode form or before the
     * builder has run.
     */
    override fun doCancel() {
        val t = target
        if (t == null) {
            return
        }

        val threadController = targetThreadController ?: throw IllegalStateException("Required value was null.")
        threadController.post {
            // Only a target that is still running is cancelled.
            if (!t.isRunning) {
                return@post
            }
            t.cancel()
        }
    }

    /**
     * Disconnecting runs on the target controller, the thread where doStart connected the
     * listeners.
     */
    override fun doFinish(e: TaskEvent) {
        val threadController2 = targetThreadController ?: throw IllegalStateException("Required value was null.")

        threadController2.post {
            val target = target
            if (target != null) {
                target.onStartSignal.disconnect(startListener)
                target.onProgressSignal.disconnect(progressListener)
                target.onErrorSignal.disconnect(errorListener)
                target.onFinishSignal.disconnect(finishListener)
            }
        }
    }

    override fun doStart() {
        if (this.isFinished) {
            throw IllegalStateException("Already finished")
        }
        val threadController = targetThreadController
        if (threadController != null) {
            threadController.post {
                // If the target controller's block runs on this task's own thread, no switch takes
                // place and the task cancels itself.
                if (this@ThreadSwitchTask.threadController.isCurrentThread) {
                    cancel()
                    return@post
                }
                if (isCancelled) {
                    return@post
                }
                val runnable = targetRunnable
                if (runnable != null) {
                    runnable.run()
                    // done is posted back to this task's controller and applied only if the task
                    // is still running.
                    this@ThreadSwitchTask.threadController.post { finishIfRunning() }
                    return@post
                }
                val builder = targetTaskBuilder
                if (builder != null) {
                    if (target != null) {
                        throw IllegalStateException("target is not null")
                    }
                    target = builder.build()
                }
                val t = target
                if (t == null) {
                    throw NullPointerException("target is null")
                }
                // A finished target raises no further signals, so its result is passed on
                // directly.
                if (t.isFinished) {
                    this@ThreadSwitchTask.threadController.post { propagateTargetResult(t) }
                } else {
                    t.onStartSignal.connect(startListener)
                    t.onProgressSignal.connect(progressListener)
                    t.onErrorSignal.connect(errorListener)
                    t.onFinishSignal.connect(finishListener)
                    // A target that is already running is adopted rather than started again.
                    if (!t.isRunning) {
                        t.start()
                    }
                }
            }
        } else {
            // Records the task's state for diagnostics; reached only when targetThreadController
            // is null.
            Logger.setBoolKey("running", this.isRunning)
            Logger.setBoolKey("finished", this.isFinished)
            Logger.putString("name", this.name)
            throw IllegalStateException("targetThreadController is null")
        }
    }

    private fun finishIfRunning() {
        if (!this.isRunning) {
            return
        }
        done()
    }

    /**
     * Same mapping as finishFromTarget, for a target that had already finished before it was
     * attached.
     */
    private fun propagateTargetResult(t: Task2) {
        if (!this.isRunning) {
            return
        }
        if (t.isCancelled) {
            cancel()
            return
        }
        val error = t.error
        if (error != null) {
            errorFinish(error)
        } else {
            done()
        }
    }

    private fun onTargetError(event: TaskEvent) {
        if (this.threadController.isRunning) {
            return
        }

        // Raising the pending count keeps the target's error event open until ErrorEventRunnable
        // calls completeAsyncResponse on the target's thread.
        event.pendingAsyncResponseCount = event.pendingAsyncResponseCount + 1
        threadController.post { forwardError(event) }
    }

    fun getTarget(): Task2? {
        return this.target
    }

    override fun toString(): String {
        var it = "ThreadSwitchTask, name=${name}"
        return it + NameHashes.NameHasher.format("\n\ttarget=$target")
    }

    /**
     * Runs when this task's error event completes. It carries the frozen state to the target's
     * thread, where the target's event is frozen to match and its async response is completed.
     */
    internal class ErrorEventRunnable(
        private val errorEvent: TaskEvent,
        private val target: Task2,
        private val sourceEvent: TaskEvent
    ) : ExecutionMode {
        override fun run() {
            val frozen = this.errorEvent.isFrozen
            target.threadController.post { forwardFinish(frozen, sourceEvent) }
        }

        private fun forwardFinish(finished: Boolean, event: TaskEvent) {
            if (finished) {
                event.freeze()
            }

            event.completeAsyncResponse()
        }
    }

    inner class ErrorFinishListener(
        private val target: Task2,
        private val event: TaskEvent
    ) : TaskEvent.ChangeListener {
        /**
         * Resolving clears this task's error; the choice is then passed to the target event's
         * listener on the target's thread.
         */
        override fun onChange(resolved: Boolean, retry: Boolean) {
            if (resolved) {
                this@ThreadSwitchTask.error = null
            }
            target.threadController.post {
                val listener = event.listener ?: throw IllegalStateException("Required value was null.")
                listener.onChange(resolved, retry)
            }
        }
    }
}
