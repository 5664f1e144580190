/*
 * Keeps a wait screen up while added tasks run, by collecting them under one watcher composite
 * task that the screen displays. addTask shows the screen, either at once or after its show
 * callback, adds the task to the watcher and starts it; attach also routes texture reloads into
 * addTask. When the watcher finishes, the stuck timer is dropped and a delayed idle check hides
 * the screen if nothing new arrived, after which onFinishSignal fires. onStartSignal and
 * onFinishSignal bracket each such period.
 */
package app.waitscreen

import app.time.DelayTimer
import runtime.Clock
import debug.DebugFlags
import platform.ExecutionMode
import app.analytics.Logger
import rs.core.MpLogger
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.Deferrer
import rs.lib.mp.pixi.PixiRenderer
import yo.lib.mp.model.YoModel

class WaitScreenController(private val renderer: PixiRenderer ) {
    private var running = false
    private var attached = false
    private var stuckCheckEnabled = false
    @JvmField
    var onStartSignal = FunctionSignal()
    @JvmField
    var onFinishSignal = FunctionSignal()
    @JvmField
    var name: String = "empty"
    private val view: WaitScreen = WaitScreen()
    private val watcherTask = CompositeTask()
    private var stuckTimer: DelayTimer? = null
    private val startHandler: (TaskEvent?)->Unit = { startStuckTimer(it) }
    /**
     * Cancels and drops the stuck timer, so the next watcher start builds a fresh one, then
     * schedules the idle check.
     */
    private val finishListener = ObjectEventListener<Any?>{
        stuckTimer?.cancel()
        stuckTimer = null
        scheduleHideCheck()
    }


    init {
        watcherTask.setName("WatcherTask, ${watcherTask.name}")
        watcherTask.isWatcher = true
        // The view tracks the watcher rather than single tasks, and the watcher's start and finish
        // drive the stuck timer and the hide check.
        view.setTask(watcherTask)
        watcherTask.onStartSignal.connectFunction(startHandler)
        watcherTask.onFinishSignal.addListenerNow(finishListener)

        view.setDimAlpha(0.3f)
        view.isVisible = true
        view.invalidate()
    }

    fun getView(): WaitScreen {
        return view
    }

    fun isRunning(): Boolean {
        return running
    }

    fun setStuckCheckEnabled(value: Boolean) {
        stuckCheckEnabled = value
    }

    fun attach() {
        this.attached = true
        view.setLocationManager(YoModel.locationManager)
        // Every texture reload the texture manager starts is routed into this controller; dispose removes the
        // listener again.
        renderer.getTextureManager().invalidated.addListenerNow(taskFinishListener)
    }

    fun addTask(task: Task2, wait: Boolean) {
        // While the renderer should dispatch a draw, every task takes the immediate path.
        val wait = wait || renderer.shouldDispatchDraw()
        // A finished task neither shows the screen nor starts watching.
        if (task.isFinished()) {
            return
        }
        if (!running) {
            startWatching()
        }
        if (wait) {
            view.showImmediately()
            watcherTask.add(task)
            // The start is posted to the view's thread; a task cancelled before that post runs is
            // taken back out of the watcher instead of started.
            view.getThreadController().post(object : ExecutionMode {
                override fun run() {
                    if (task.isCancelled()) {
                            watcherTask.remove(task)
                        return
                    }
                    task.threadController.execute { startIfPending(task) }
                }
            })

            return
        }
        // Here the task joins the watcher only in the show callback, and only if not cancelled or
        // finished by then; an empty watcher hides the screen again.
        val callback = object : WaitScreen.VisibilityCallback {
            override fun onResult(visible: Boolean) {
                if (!task.isCancelled() && !task.isFinished()) {
                    if (view.getAlpha() != 1f) {
                        Logger.logException(IllegalStateException("unexpected condition, this.name=${name}"))
                    }
                    watcherTask.add(task)
                    if (!task.isRunning()) {
                        task.start()
                    }
                }
                if (watcherTask.children.size == 0) {
                    view.hide(idleListener)
                }
            }
        }
        view.show(callback)
    }

    /**
     * The watcher is cancelled and its finish listener removed only after attach; the texture
     * listener is unsubscribed either way.
     */
    fun dispose() {
        view.dispose()
        renderer.getTextureManager().invalidated.unsubscribe(taskFinishListener)
        if (attached) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.unsubscribe(finishListener)
        }
        val timer = stuckTimer
        if (timer != null)  {
            if (timer.isRunning()) {
                timer.cancel()
            }
            stuckTimer = null
        }
    }

    private fun startIfPending(task: Task2) {
        if (!task.isFinished() && !task.isRunning()) {
            task.start()
        }
    }

    private fun startWatching() {
        // The guards in this method and finishWatching keep the two signals alternating; a
        // repeated call is logged and ignored.
        if (this.running) {
            severe("WaitScreenController.onStart(), already running, name=$name")
            return
        }
        this.running = true
        this.onStartSignal.emit(null)
    }

    private fun finishWatching() {
        if (!this.running) {
            severe("WaitScreenController.onFinish(), not running, name=$name")
            return
        }
        this.running = false
        this.onFinishSignal.emit(null)
    }

    // The idle check runs three queue passes later, so tasks added in the meantime keep the screen shown
    private fun scheduleHideCheck() {
        // Needs a main thread clock; scheduleApply is requested before the first post.
        val t = checkNotNull(Clock.getMainThread())
        val s = t.taskQueue
        s.scheduleApply()
        s.post {queueHideCheckOuter(s) }
    }

    private fun queueHideCheckOuter(s: Deferrer) {
        s.post { queueHideCheckInner(s) }
    }

    private fun queueHideCheckInner(s: Deferrer) {
        s.post { hideIfIdle() }
    }

    private fun hideIfIdle() {
        // A disposed view or a watcher that still has children skips the hide.
        if (view.isDisposed()) return
        if (watcherTask.children.size != 0) {
            return
        }
        view.hide(idleListener)
    }

    private
    val idleListener = object : WaitScreen.VisibilityCallback {
        override fun onResult(visible: Boolean) {
            // onFinishSignal fires only when the callback reports true.
            if (!visible) return
            finishWatching()
        }
    }

    private val taskFinishListener = ObjectEventListener<Any?>{
            // The listener expects the texture manager to hold its reload task when the invalidation event
            // fires.
            val task = renderer.getTextureManager().reloadTask
            checkNotNull(task)
            // The reload task is added on the view's thread, and only if it has not finished by
            // then.
            view.getThreadController().post(object :ExecutionMode {
                override fun run() {
                    if (!task.isFinished()) {
                        addTask(task, true)
                    }
                }
            })
        // This finish listener only removes itself again.
        class Unsubscribe(): ObjectEventListener<Any?> {
            override fun onEvent(o: Any?) {
                task.onFinishSignal.unsubscribe(this)
            }
        }
        task.onFinishSignal.addListenerNow(Unsubscribe())
    }

    private fun startStuckTimer(taskEvent: TaskEvent?) {
        // One timer is built on first use and restarted on each watcher start until the finish
        // listener clears it.
        if (!stuckCheckEnabled) {
            return
        }
        var timer = stuckTimer
        if (timer == null) {
            // Reports the watcher state when the wait screen stays up for 20 seconds
            timer = DelayTimer(20000, 1)
            timer.tickEvent.addListenerDeferred(object : ObjectEventListener<Any?> {
                override fun onEvent(o: Any?) {
                    val log = MpLogger.buildLimitedLog()
                    val text = ("\n     WaitScreen stuck, myWatcherTask...\n     $watcherTask\n     log...\n     $log\n     ").trimIndent()
                    // Test builds log the report, debug builds throw it, and other builds send it
                    // with the text as an extra.
                    if (DebugFlags.isTest) {
                        severe(text)
                    } else if (DebugFlags.isDebug) {
                        throw RuntimeException(text)
                    } else {
                        Logger.setExtra("text", text)
                        Logger.logException(IllegalStateException("WaitScreen stuck"))
                    }
                }
            })
            stuckTimer = timer
        }
        timer.start()
    }
}
