/*
 * Base lifecycle for scripts. start resets the flags, runs the start hooks in a fixed order and
 * subscribes to the ticker's changed signal. tick runs the tick hooks unless a sub-script is
 * active. cancel and finish tear the script down and then notify finishCallback, onFinishCallback
 * and finishEvent in that order. The field parent holds the one sub-script started by
 * runSubScript. While it runs, this script is paused through pauseScript and its own tick hooks
 * are skipped, and FinishListener resumes it when that sub-script finishes.
 */
package script

import app.time.TimelineController
import callback.BooleanCallback
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe

abstract class Script {

    @JvmField
    var finishCallback: Callback2? = null

    private var onFinishBlock: BooleanCallback? = null
    fun setOnFinish(value: BooleanCallback?) {
        // The same callback is ignored; any other value replaces whatever finishCallback held,
        // including one set directly.
        if (onFinishBlock == value) {
            return
        }

        onFinishBlock = value
        if (value != null) {
            finishCallback = InvokeCallback(value)
        } else {
            finishCallback = null
        }
    }

    private var creationStack: Exception? = null
    private var startStack: Exception? = null
    private var finishStack: Exception? = null

    @JvmField
    var cancelled = false

    @JvmField
    var running = false
    var isStarted = false
        private set

    /**
     * isStarted is never cleared, so this stays true after a normal finish and turns false only on
     * cancel.
     */
    @get:JvmName("isScriptRunning") val isRunning get() = isStarted && !cancelled

    val isCancelled: Boolean
        get() = cancelled

    var isForced = false

    open var ticker: TimelineController? = null
        set(value) {
            // The ticker is locked while running because finish unsubscribes from whatever ticker
            // is current at that moment.
            if(running) {
                severe("Script is already running, skipped, script=$this")
                return
            }
            field = value
        }

    @JvmField
    var startEvent = FunctionSignal()
    @JvmField
    var finishEvent = FunctionSignal()

    /** The finish signal, under the name the scripts' owners listen on. */
    val events: FunctionSignal
        get() = finishEvent


    /** [block] runs once the script has finished, completed or cancelled. */
    fun setOnEnd(block: () -> Unit) {
        onFinishCallback = Listener { block() }
    }
    /**
     * One event object is emitted for both start and finish.
     */
    private val finishScriptEvent = ScriptEvent(this, "finish")

    @JvmField
    protected var parent: Script? = null

    constructor() {
        creationStack = Exception()

        // Each new script takes the next value of the shared counter (0, 1, 2, …) as its priority.
        priority = idCounter
        idCounter += 1f
    }

    open var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // The enabled flag is pushed down to the active sub-script before this script's own
            // hooks run.
            parent?.isEnabled = value
            this.onEnabledChanged(value)
            this.doPlay(value)
        }

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleTick(value as Long)
        }

        fun handleTick(value: Long) {
            // tick is passed the ticker's currentTime rather than the signal's value; ticker
            // cannot change while running, so it is still the one subscribed to.
            tick(checkNotNull(ticker).currentTime)
        }
    }

    open fun start() {
        startStack = Exception()
        // Restarting a running script cancels it first, which runs the full finish and its
        // notifications before the new run.
        if (running) {
            severe("Script is already running, cancelled.")
            cancel()
        }

        isStarted = true
        cancelled = false
        running = true

        this.onBeforeStart()
        startEvent.emit(finishScriptEvent)

        // onRun may finish the script synchronously, so the later steps check running again.
        this.onRun()

        // resumeScriptState needs resumed to be true, which holds on a first start and after each
        // finish.
        if (parent == null && running) {
            this.resumeScriptState()
        }

        this.onStart()
        this.onEnter()
        this.onAdd()

        if (running) {
            // A script that already finished in onRun is not subscribed, since its finish
            // unsubscribe has already run.
            ticker?.changed?.addListenerNow(tickListener)
        }

        this.doStart()
        this.doInit()
    }

    open fun tick(delta: Long) {
        // A disabled script is skipped unless isForced is set.
        if (!this.isEnabled && !this.isForced) {
            return
        }

        parent?.tick(delta)

        // While a sub-script is active, only the sub-script advances and this script's hooks wait.
        if (parent == null) {
            this.onTick(delta)
            this.onAdvance(delta)
            this.onUpdate(delta)
            this.doTick(delta)
        }
    }

    open fun cancel() {
        if (cancelled) {
            severe("Script.cancel(), already cancelled, this=$this")
            return
        }

        // A script that was never started is only marked cancelled and notified; no hooks run, and
        // a later start clears the flag.
        if (!isStarted) {
            cancelled = true
            finishCallback?.invoke(this)
            onFinishCallback?.onFinish(this)
            finishEvent.emit(finishScriptEvent)
            return
        }

        // A script that already finished stays uncancelled, so isComplete remains true.
        if (!running) {
            return
        }

        cancelled = true

        if (parent != null && parent!!.running) {
            parent!!.cancel()
        }

        this.onCancel()
        this.doCancel()

        // onCancel or doCancel may have finished the script already, and finishing again would
        // only log an error.
        if (!running) {
            return
        }

        this.finish()
    }

    open fun finish() {
        // The tick listener is dropped before the running check, so even an unexpected call leaves
        // no subscription.
        ticker?.changed?.unsubscribe(tickListener)

        finishStack = Exception()
        if (!running) {
            severe("Script.finish(), unexpected call, the script is not running")
            return
        }

        running = false

        // resumed is false only after resumeScriptState, so this pairs each resume with exactly
        // one pause.
        if (!resumed) {
            pauseScript()
        }

        this.onFinishing()
        this.onFinished()
        this.onStop()
        this.onExit()
        this.onRemove()
        this.doFinish()

        finishCallback?.invoke(this)
        onFinishCallback?.onFinish(this)
        finishEvent.emit(finishScriptEvent)
    }

    /** Told once the script has finished, whether it completed or was cancelled. */
    var onFinishCallback: Listener? = null

    /** Finished without being cancelled. */
    fun isComplete(): Boolean = isStarted && !running && !cancelled

    /**
     * Releases what the script holds (doDispose, then onDispose); the owner calls it once the
     * script is no longer used. A running script is cancelled first, so its ticks and timers stop.
     */
    open fun dispose() {
        if (running) cancel()
        doDispose()
        onDispose()
    }

    protected open fun onDispose() {
    }

    private var resumed = true

    private fun pauseScript() {
        // pauseScript and resumeScriptState must alternate; calling either one twice in a row
        // fails check with IllegalStateException.
        check(!resumed)

        resumed = true
        this.onPause()
        this.onPaused()
    }

    private fun resumeScriptState() {
        check(resumed) { "already resumed" }

        resumed = false
        this.onResume()
        this.onResumed()
    }

    class InvokeCallback(val callback: BooleanCallback) : Callback2 {
        override fun invoke(script: Script) {
            callback(script)
        }
    }

    private class FinishListener(
        val child: Script,
        val owner: Script,
        val callback: Callback2?
    ) : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            handleFinish(value as ScriptEvent)
        }

        fun handleFinish(value: ScriptEvent) {
            // The owner is resumed and released only if this child is still its current
            // sub-script, not one that a later runSubScript replaced.
            if (child == owner.parent) {
                owner.resumeScriptState()
                owner.parent = null
            }

            if (callback != null) {
                // Cancelled children finish silently as far as the callback is concerned.
                if (!child.cancelled) {
                    callback.invoke(child)
                }
            }
        }
    }

    fun runSubScript(script: Script?, callback: Callback2? = null) {
        if (script == null) {
            severe("Script.runSubScript(), script missing")
            return
        }

        if (parent != null) {
            // A running sub-script is cancelled first; one that already ended but is still held is
            // released by hand with a resume.
            if (parent!!.running) {
                parent!!.cancel()
            } else {
                this.resumeScriptState()
                this.parent = null
            }
        }

        this.parent = script
        parent!!.finishEvent.addListenerDeferred(FinishListener(script, this, callback))
        // The owner is paused before the child starts, so a child that finishes at once resumes it
        // in the right order.
        if (!resumed) {
            pauseScript()
        }

        parent!!.start()
        if(this.parent == null) {/* finished synchronously */
            return
        }
        // The child inherits this script's enabled flag once it is known to still be running.
        script.isEnabled = this.isEnabled
    }

    /**
     * Runs [script] as this script's sub-script; [listener] hears when it completes, not when it is
     * cancelled (as runSubScript's callback).
     */
    fun runScript(script: Script, listener: Listener? = null) {
        if (listener != null) {
            // This replaces any onFinishCallback the script had and skips cancelled runs.
            script.onFinishCallback = Listener { if (!it.cancelled) listener.onFinish(it) }
        }
        runSubScript(script)
    }

    protected fun runSubScriptQuiet(script: Script) {
        runSubScript(script, null)
    }

    protected open fun onStart() {

    }

    protected open fun onBeforeStart() {

    }

    protected open fun onRun() {

    }

    protected open fun onFinishing() {

    }

    protected open fun onFinished() {

    }

    protected open fun onPause() {

    }

    protected open fun onPaused() {

    }

    protected open fun onResume() {

    }

    protected open fun onResumed() {

    }

    protected open fun onTick(interval: Long) {

    }

    protected open fun onAdvance(sortTime: Long) {

    }

    protected open fun onCancel() {

    }

    protected open fun onEnabledChanged(value: Boolean) {

    }

    // The hooks of the actors' scripts: onEnter, doStart and then doInit when the script starts,
    // onUpdate and doTick on each tick, doPlay when it is enabled or disabled, doCancel when it is
    // cancelled, onStop, onExit and doFinish when it ends.

    protected open fun onEnter() {

    }

    /** The script's own display goes on stage when it starts (onAdd) and off when it ends (onRemove). */
    protected open fun onAdd() {

    }

    protected open fun onRemove() {

    }

    protected open fun onUpdate(delta: Long) {

    }

    protected open fun onStop() {

    }

    protected open fun onExit() {

    }

    protected open fun doStart() {

    }

    protected open fun doInit() {

    }

    protected open fun doTick(delta: Long) {

    }

    protected open fun doPlay(play: Boolean) {

    }

    protected open fun doDispose() {

    }

    protected open fun doCancel() {

    }

    protected open fun doFinish() {

    }

    fun isPlay(): Boolean = isEnabled

    fun setPlay(value: Boolean) {
        isEnabled = value
    }

    fun setPlaying(value: Boolean) {
        isEnabled = value
    }

    /**
     * Starts the script for its owner; a script whose start() is its own start-up hook runs the
     * run machinery from here.
     */
    open fun launch() {
        start()
    }

    /**
     * The signal emitted when the script finishes (finishEvent).
     */
    val onFinish: FunctionSignal
        get() = finishEvent

    val isCanceled: Boolean
        get() = cancelled

    /**
     * Without this JVM name, the property setter would clash with the setPlaySimulation function
     * below.
     */
    @set:JvmName("setPlaySimulationValue")
    var playSimulation = false

    fun setPlaySimulation(value: Boolean) {
        playSimulation = value
    }

    interface Callback2 {
        fun invoke(value: Script)
    }

    fun interface Listener {
        fun onFinish(script: Script)
    }

    class ScriptEvent(@JvmField var script: Script, name: String) : Event(name)

    companion object {
        private var idCounter = 0f
    }

    var priority = 0f
}
