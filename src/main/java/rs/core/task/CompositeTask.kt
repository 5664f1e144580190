/*
 * Runs a set of child tasks as one task, either in parallel or one after another, and ends through
 * done or errorFinish. Children enter through add, which records per-child data (mode and an
 * optional skip-error flag) in taskDataMap keyed by uin. Children whose thread controller is not
 * running are wrapped in a ThreadSwitchTask, and each child then lands in pool (admitted to run)
 * or queue (a successive child waiting). doStart copies pool into startQueue, and runStartQueue
 * starts those entries one per step. A child's finish signal leads to finishChild, which drops it
 * from pool, checks its error and admits the next queued task or calls done; progress sums units
 * over trackedTasks.
 */
package rs.core.task

import app.locale.LocaleManager
import runtime.Clock
import debug.DebugFlags
import platform.ExecutionMode
import kotlinx.coroutines.CoroutineScope
import app.analytics.Logger
import rs.core.RsError
import rs.core.print
import rs.core.severe
import rs.core.event.Event
import rs.core.event.FunctionSignal
import app.time2.NameHashes

/**
 * Subclasses can add children in doInit and react to each successfully finished child in
 * doChildFinish.
 */
open class CompositeTask : Task2() {
    /**
     * When true, addToPool2 prints each task it admits.
     */
    private var isDebugChildTracking = false
    /**
     * Emits a NewTaskEvent each time startChild starts a child that is still running after its
     * start() call.
     */
    private val onNewTaskSignal = rs.core.event.FunctionSignal()
    /**
     * True only while doStart runs doInit, so a child reaching addToPool2 then is pooled without
     * being started; doStart starts it later through startQueue.
     */
    private var isInitializing = false
    /**
     * In watcher mode this task never starts children itself. Finished children are also removed
     * as children, child errors and cancellations do not end this task, and adding a child to a
     * stopped watcher restarts it.
     */
    var isWatcher = false
    /**
     * Snapshot of pool taken by doStart, and runStartQueue consumes one entry per call; null means
     * doStart has not run yet.
     */
    private var startQueue: MutableList<Task2>? = null
    /**
     * Finish handling is handed to threadController.remove rather than run inside the child's
     * signal emission.
     */
    private fun handleChildFinished(e: Event) {
        val childTask = (e as TaskEvent).task
        threadController.remove { finishChild(childTask) }
    }

    private fun finishChild(childTask: Task2) {
        // The five listeners are disconnected from the child first, so whichever path returns
        // below, the child sends nothing more here.
        bindListeners(childTask)
        if (isWatcher) removeChild(childTask)
        if (isDisposed) {
            Logger.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
            return
        }
        val uin = childTask.uin

        // The data entry is read and dropped before the pool check, so the map keeps no entry for
        // a child that finishes after cancellation.
        val data = taskDataMap.get(uin)
        taskDataMap.remove(uin)
        val idx = pool.indexOf(childTask)
        // A child missing from pool is ignored once this task has finished; otherwise the mismatch
        // is logged with names and state.
        if (idx == -1) {
            if (isFinished) return
            val logger = Logger
            logger.put("task.name", childTask.name)
            logger.put("name", name)
            logger.setBoolKey("cancelled", isCancelled)
            logger.setBoolKey("this.disposed", isDisposed)
            logger.recordException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
            return
        }
        pool.removeAt(idx)
        // Counts children finished since the last doStart, which resets it to 0.
        ++finishedTaskCount
        // After cancellation only the pool bookkeeping happens: no error check, no queue advance
        // and no doChildFinish.
        if (isCancelled) {
            return
        }
        val error: RsError? = childTask.error
        // Every child admitted through addChildWithMode has an entry, so a missing one is treated
        // as a broken invariant and thrown after logging context.
        if (data == null) {
            val loggers = Logger
            loggers.put("task.name", name)
            loggers.put("childTask.name", childTask.name)
            loggers.setIntKey("childTask.hashCode", childTask.hashCode())
            loggers.setIntKey("childTask.uin", childTask.uin)
            throw IllegalStateException("data is null")
        }
        // Without skipError and outside watcher mode, a child error ends this task with that
        // error, and a cancelled child ends it with a cancelled error. In both cases the queue is
        // not advanced.
        if (!data.containsKey(KEY_SKIP_ERROR) && !isWatcher) {
            // task failed, finish here
            if (error != null) {
                errorFinish(error)
                return
            }
            if (childTask.isCancelled) {
                if (!data.containsKey(KEY_SKIP_ERROR)) {
                    errorFinish(RsError("cancelled", LocaleManager.getString("Error"), "Child cancelled, child.name=" + childTask.name))
                }
                return
            }
        }

        // The queue advances before the subclass hook, so when pool has just emptied,
        // doChildFinish already sees the next successive task in pool, or this task done if
        // nothing is left.
        startNextFromQueue()
        doChildFinish(childTask)
    }

    /**
     * Hook called for each child handled without ending this task; it is not called on
     * cancellation or when the child's failure ended this task.
     */
    open fun doChildFinish(childTask: Task2) {}
    /**
     * Label refresh is always routed through threadController.remove, unlike progress, which may
     * run inline.
     */
    private fun handleLabelChange(e: Event) {
        threadController.remove(::refreshLabel)
    }

    private fun refreshLabel() {
        updateLabel()
    }

    private fun handleChildProgress(e: Event) {
        // Progress raised on this task's own thread is applied at once unless DebugFlags.deferAlways
        // is set; other threads get a deferred refresh.
        if (!DebugFlags.deferAlways && threadController.isCurrentThread) {
            refreshProgress()
            return
        }
        threadController.remove(::refreshProgress)
    }

    private fun refreshProgress() {
        if (isDisposed) {
            Logger.recordException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
            return
        }
        updateProgress()
    }

    /**
     * A started child joins trackedTasks and stays there until doAfterFinish clears it, so
     * progress keeps counting the work of children that have already finished.
     */
    private fun handleChildStart(e: Event) {
        val childTask = (e as TaskEvent).task
        trackedTasks.add(childTask)
        val ta = pool
        if (ta.indexOf(childTask) == -1) {
            Logger.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    /**
     * Each handler is stored once, so the objects given to connect are the same ones later given
     * to disconnect.
     */
    private val processStartQueue: () -> Unit = ::runStartQueue
    private val onChildStart: (Event) -> Unit = ::handleChildStart
    private val onChildProgress: (Event) -> Unit = ::handleChildProgress
    private val onChildLabelChange: (Event) -> Unit = ::handleLabelChange
    private val onChildError: (Event) -> Unit = ::dispatchChildError
    /**
     * Per-child settings keyed by uin. KEY_MODE is successive or parallel, and KEY_SKIP_ERROR,
     * when present, lets the child fail or be cancelled without failing this task.
     */
    private var taskDataMap = HashMap<Int, HashMap<String, String>>()
    private val onChildFinish: (Event) -> Unit = ::handleChildFinished

    /**
     * Disconnects the five child listeners; unbindListeners is the counterpart that connects them.
     */
    private fun bindListeners(childTask: Task2) {
        childTask.onStartSignal.disconnect(onChildStart)
        childTask.onProgressSignal.disconnect(onChildProgress)
        childTask.onLabelChangeSignal.disconnect(onChildLabelChange)
        childTask.onErrorSignal.disconnect(onChildError)
        childTask.onFinishSignal.disconnect(onChildFinish)
    }

    private fun startChild(childTask: Task2) {
        childTask.start()
        // A child that finishes inside its start() call produces no NewTaskEvent, since isRunning
        // is checked afterwards.
        if (!childTask.isRunning) return
        val event = NewTaskEvent(childTask)
        onNewTaskSignal.emit(event)
    }

    private var trackedTasks = ArrayList<Task2>()
    /**
     * Takes the label of the first child in pool order that has a non-null one. If no child has
     * one, the current label stays, and an empty pool clears it.
     */
    private fun updateLabel() {
        if (pool.size == 0) {
            label = null
            return
        }
        for (task in pool) {
            val label = task.label ?: continue
            this.label = label
            break
        }
    }

    /**
     * Skips children whose units is NaN or whose totalUnits is 0; for example, children at 3/10,
     * 5/5 and 0/0 give progress(8, 15). super.progress is called directly because this class's own
     * override logs a severe message.
     */
    private fun updateProgress() {
        var unitCount = 0
        var totalUnits = 0
        for (track in trackedTasks) {
            val taskUnits = track.units
            if (taskUnits.toFloat().isNaN()) continue
            val taskUnitCount = track.totalUnits
            if (taskUnitCount == 0) continue
            unitCount = (unitCount + taskUnits).toInt()
            totalUnits += taskUnitCount
        }
        super.progress(unitCount, totalUnits)
    }

    /**
     * Children admitted to run; queue holds successive children waiting for pool to empty.
     */
    private var pool = ArrayList<Task2>()
    private var queue = ArrayList<Task2>()
    private var finishedTaskCount = 0

    /**
     * Does nothing while any child is in pool. Otherwise it pops queue entries, removes any
     * already finished or cancelled, and admits the first live one. With nothing left, this task
     * calls done unless it has already finished.
     */
    private fun startNextFromQueue() {
        threadController.start()
        if (pool.size != 0) return
        var nextTask: Task2? = null
        while (queue.size != 0) {
            val task = queue.removeAt(0)
            if (!(task.isFinished || task.isCancelled)) {
                nextTask = task
                break
            } else remove(task)
        }
        if (nextTask == null) {
            if (isFinished) return
            done()
            return
        }

        if (pool.indexOf(nextTask) != -1) {
            Logger.recordException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
        }
        if (isCancelled) {
            Logger.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
            return
        }
        addToPool2(nextTask)
    }

    /**
     * Starts one startQueue entry per call and reschedules itself on the current thread
     * controller's taskQueue for the next one; once startQueue drains, it moves on to
     * startNextFromQueue.
     */
    private fun runStartQueue() {
        val startQueue = startQueue ?: return
        if (startQueue.size == 0) return
        val childTask = startQueue.removeAt(0)
        // Entries already running or finished are skipped, and in watcher mode no entry is started
        // here.
        if (!isWatcher && !(childTask.isRunning || childTask.isFinished)) {
            startChild(childTask)
        }
        if (isFinished) return
        if (startQueue.size == 0) {
            startNextFromQueue()
            return
        }
        if (isFinished) return
        val taskQueue = checkNotNull(Clock.currentThreadController()).taskQueue

        val ta: () -> Unit = processStartQueue

        // When the first pool entry is a NoopTask, the next entry is handled in this same call
        // instead of being posted.
        if (pool.size != 0 && pool[0] is NoopTask) {
            ta.invoke()
        } else {
            taskQueue.post(ta)
        }
    }

    fun add(task: Task2) {
        add(task, false)
    }

    fun addOrNot(task: Task2?) {
        if (task != null) add(task)
    }

    /**
     * These shorter overloads default to parallel mode. Only the three-argument overload picks
     * successive, when mode is null or DEBUG_ALL_SUCCESSIVE is set.
     */
    fun add(task: Task2, allowFail: Boolean = false) {
        add(task, allowFail, "parallel")
    }

    fun addOrNot(task: Task2?, allowFail: Boolean = false) {
        addOrNot(task, allowFail, "parallel")
    }


    fun add(task: Task2, allowFail: Boolean, mode: String?) {
        val data = HashMap<String, String>()
        if (allowFail) data[KEY_SKIP_ERROR] = KEY_SKIP_ERROR
        data[KEY_MODE] = if(DEBUG_ALL_SUCCESSIVE) { "successive" } else mode ?: "successive"
        add(task, data)
    }

    fun addOrNot(task: Task2?, allowFail: Boolean, mode: String?) {
        if (task != null) add(task, allowFail, mode)
    }

    /**
     * Data should contain at least:
     * KEY_MODE=parallel|successive
     * Optionally, KEY_SKIP_ERROR
     */
    fun add(task: Task2, params: HashMap<String, String>) {
        // Insertion runs later in addOnThread through threadController.remove, and the caller's
        // params map itself is what gets stored in taskDataMap.
        threadController.remove { addOnThread(task, params) }
    }

    private fun addOnThread(task: Task2, data: HashMap<String, String>) {
        if (isDisposed) return
        // A child whose own thread controller is running is added as is. Otherwise the
        // ThreadSwitchTask wrapper becomes the child, so pool, uin keys and events all refer to
        // the wrapper.
        if (task.threadController.isRunning) {
            addChildWithMode(task, data)
            return
        }
        var threadSwitchTask = ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.name)
        // In watcher mode the wrapper is started here with event forwarding off, since the watcher
        // never starts its children.
        if (isWatcher) {
            threadSwitchTask.setForwardEvents(false)
            threadSwitchTask.start()
        }

        addChildWithMode(threadSwitchTask, data)
    }

    private fun addChildWithMode(childTask: Task2?, data: HashMap<String, String>) {
        if (childTask == null) {
            Logger.recordException(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        // A finished child is dropped without recording data or becoming a child.
        if (childTask.isFinished) return
        val mode = data.get(KEY_MODE)
        if (mode != "successive" && mode != "parallel") {
            Logger.put(KEY_MODE, mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }
        // The map entry must exist before addToPool2 connects listeners, since finishChild and
        // dispatchChildError look it up by uin.
        taskDataMap[childTask.uin] = data
        addChild(childTask)
        // A running or parallel child goes straight to pool, while a successive child waits in
        // queue only if pool holds something. For example, adding successive A then B to an empty
        // composite puts A in pool and B in queue.
        var runNow = childTask.isRunning || "parallel" == mode
        if (!runNow && "successive" == mode) {
            if (pool.size != 0) {
                queue.add(childTask)
            } else {
                runNow = true
            }
        }
        if (runNow) {
            if (pool.indexOf(childTask) != -1) {
                val logger = Logger
                logger.put("", childTask.toString())
                logger.put("this", toString())
                logger.recordException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            addToPool2(childTask)
        }
        updateProgress()
        updateLabel()
        // Adding to a stopped watcher clears isFinished and starts it again.
        if (isWatcher && !isRunning) {
            if (isFinished) isFinished = false
            start() // force start the watcher task
        }
        startNextFromQueue()
    }

    private fun addToPool2(task: Task2) {
        threadController.start()
        if (isDebugChildTracking) print("addToPool(), task=" + task + ", this=" + this)
        if (task.isFinished) {
            Logger.recordException(IllegalStateException("task is finished: $task, skipped"))
            return
        }
        pool.add(task)
        // Listeners are connected as the child enters pool, so its start, progress, label, error
        // and finish events reach this task.
        unbindListeners(task)

        // Children are started here only when this task is running, is not a watcher and is not
        // inside doInit. Otherwise they wait for doStart's startQueue.
        if (isRunning && !isWatcher) {
            if (!task.isRunning) {
                if (!isInitializing) {
                    startChild(task)
                }
            }
        }

        updateProgress()
    }

    private fun unbindListeners(childTask: Task2) {
        childTask.onStartSignal.connect(onChildStart)
        childTask.onProgressSignal.connect(onChildProgress)
        childTask.onLabelChangeSignal.connect(onChildLabelChange)
        childTask.onErrorSignal.connect(onChildError)
        childTask.onFinishSignal.connect(onChildFinish)
    }

    /**
     * A child error is swallowed when its data has KEY_SKIP_ERROR. Otherwise, even with no data
     * entry (logged), it is re-raised from this task through raiseChildError.
     */
    private fun dispatchChildError(e: Event) {
        e as TaskEvent
        val childTask = e.task
        val uin = childTask.uin
        val data = taskDataMap.get(uin)
        if (data == null) Logger.recordException(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + childTask))
        else if (childTask.error != null && data.containsKey(KEY_SKIP_ERROR)) {
            return
        }
        // This keeps the child's event open until FinishRunnable calls completeAsyncResponse.
        ++e.pendingAsyncResponseCount
        threadController.remove({ raiseChildError(childTask, e) })
    }

    /**
     * Copies the child's error onto this task and emits a fresh event as the target.
     * FinishRunnable and TaskErrorCallback carry the outcome back to the child's event on the
     * child's thread controller.
     */
    private fun raiseChildError(childTask: Task2, event: TaskEvent) {
        val newEvent = TaskEvent(TaskEvent.createEmpty());
        newEvent.target = this
        error = childTask.error
        errorEvent = newEvent
        newEvent.onComplete = FinishRunnable(newEvent, childTask, event)
        newEvent.listener = TaskErrorCallback(this, childTask, event)
        onErrorSignal.emit(newEvent)
    }

    /**
     * A composite's progress comes from its children via updateProgress, so an outside call is
     * still applied but is reported as severe.
     */
    override fun progress(unitCount: Int, totalUnits: Int) {
        super.progress(unitCount, totalUnits)
        severe("CompositeTask.progress() is not expected to be called")
    }

    /**
     * Unlinks every child from this parent and forgets tracked tasks; a later doStart rebuilds
     * trackedTasks from children already running.
     */
    override fun doAfterFinish() {
        for (child in children) child.parent = null
        children.clear()
        trackedTasks.clear()
    }

    /**
     * Listeners are disconnected before each cancel, so the cancelled children trigger no finish
     * handling here; pool is replaced first, leaving it empty during the loop.
     */
    override fun doCancel() {
        if (pool.size != 0) {
            val taskArray = pool
            pool = ArrayList<Task2>()
            for (task in taskArray) {
                bindListeners(task)
                if (task.isCancellable) task.cancel()
            }
        }
        queue = ArrayList<Task2>()
    }

    override fun doDispose() {
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * On error or cancellation, children still in pool are disconnected and cancelled, while a
     * successful finish with pooled children is only logged. In either case the queued tasks are
     * dropped.
     */
    override fun doFinish(e: TaskEvent) {
        threadController.start()
        if(pool.size != 0) {
            if(error != null || isCancelled) {
                val taskArray = pool
                pool = ArrayList<Task2>()
                for (task in taskArray) {
                    bindListeners(task)
                    if (task.isCancellable) task.cancel()
                }
            } else {
                Logger.recordException(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            }
            if(pool.size != 0) {
                Logger.recordException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            queue = ArrayList<Task2>()
        }
        updateProgress()
    }

    /**
     * Needed while explicitly flagged or while any child sits in pool or queue.
     */
    override fun doNeed(): Boolean {
        return isNeed || pool.size != 0 || queue.size != 0
    }

    /**
     * Runs inside doStart with isInitializing set.
     */
    protected open fun doInit() {
    }

    override fun doStart() {
        if (isDisposed) {
            val logger = Logger
            logger.put("this", toString())
            logger.put("name", name)
            logger.recordException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        isInitializing = true
        doInit()
        isInitializing = false
        // doInit may finish this task itself, in which case startup stops here.
        if (isFinished) return
        finishedTaskCount = 0
        // Children already running before start are tracked, so their progress counts from the
        // first update.
        for (t in children) {
            if (t.isRunning) trackedTasks.add(t)
        }
        updateProgress()
        updateLabel()
        if (isFinished) return
        // With no pooled or queued children, this task completes at once.
        if (pool.size == 0 && queue.size == 0) {
            done()
            return
        }

        // copy all tasks to startQueue
        // and start processing
        val copy = ArrayList<Task2>(pool.size)
        for (i in 0..<pool.size) {
            copy.add(i, pool[i])
        }
        startQueue = copy
        processStartQueue.invoke()
    }

    /**
     * Undoes the parent link, the data entry, pool membership (with listener disconnect) and the
     * queue slot. It neither cancels the task nor advances the queue.
     */
    fun remove(task: Task2) {
        if (isDisposed) throw IllegalStateException("the task is disposed, task=" + this)
        removeChild(task)
        taskDataMap.remove(task.uin)
        if (pool.remove(task)) bindListeners(task)
        queue.remove(task)
        if (pool.contains(task))  Logger.recordException(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        if (queue.contains(task)) Logger.recordException(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
    }

    /**
     * Wraps block in a ScopedTask bound to the current coroutine context and adds it in parallel
     * mode, starting it directly if it is not yet running.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        val context = Clock.currentCoroutineContext()
        val task = CoroutineChildTask(block, context)
        add(task)
        if (!task.isRunning) task.start()
    }

    private class CoroutineChildTask(private val block: () -> Unit, context: CoroutineScope) : rs.core.task.ScopedTask(context) {
        override fun doRun() {
            block.invoke()
        }
    }

    /**
     * Lists each pooled child on its own line, passed through NameHashes.setMeaningful; queued
     * children are not listed.
     */
    override fun toString(): String {
        var pastValue = "CompositeTask, name=" + name
        if (pool.size == 0) {
            pastValue += ", no children"
        } else for (child in pool) {
            var message = "\nchild=$child"
            message = NameHashes.setMeaningful(message)
            pastValue += message
        }
        return pastValue
    }

    /**
     * When the handler of this task's error event reports isError, this task's error is cleared.
     * The same flags are then forwarded to the listener of the child's original event on the
     * child's thread controller.
     */
    private class TaskErrorCallback constructor(private val owner: CompositeTask, private val childTask: Task2, private val event: TaskEvent) : TaskEvent.ChangeListener {
        override fun onChange(isError: Boolean, freeze: Boolean) {
            if (isError) owner.error = null
            childTask.threadController.remove { invokeErrorCallback(event, isError, freeze) }
        }

        private fun invokeErrorCallback(event: TaskEvent, isError: Boolean, freeze: Boolean) {
            val listener = checkNotNull(event.listener)
            listener.onChange(isError, freeze)
        }
    }

    /**
     * Runs when this task's error event completes. It reads whether that event was frozen, then on
     * the child's thread controller freezes the child's event to match and completes the async
     * response counted in dispatchChildError.
     */
    private class FinishRunnable constructor(private val newEvent: TaskEvent, private val childTask: Task2, private val event: TaskEvent) : ExecutionMode {
        override fun run() {
            val frozen = newEvent.isFrozen
            childTask.threadController.remove { finishEvent(frozen, event) }
        }

        private fun finishEvent(freeze: Boolean, event: TaskEvent) {
            if (freeze) event.freeze()
            event.completeAsyncResponse()
        }
    }

    companion object {
        /**
         * Keys of the per-child data map; the KEY_MODE value must be successive or parallel.
         */
        const val KEY_MODE = "mode"
        const val KEY_SKIP_ERROR = "skipError"
        /**
         * Read by the three-argument add each time it builds child data, so it affects only
         * children added after it is set.
         */
        @JvmField
        var DEBUG_ALL_SUCCESSIVE = false
    }
}
