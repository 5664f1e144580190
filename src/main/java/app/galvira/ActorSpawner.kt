/*
 * Runs timed actor spawning for a WelriVex scene, leaving subclasses to decide how many actors to
 * place at first, how to build one, and when spawning may run. start() builds a DelayScript on the
 * renderer timeline and listens for context changes. If spawning is allowed, it places the first
 * batch and arms the delay. Each time the delay finishes, one actor is spawned from the edge and
 * the delay is armed again. Moment changes in the context re-check whether spawning may run, and
 * stop() detaches both listeners. Subclasses must set delayRange before start.
 */
package app.galvira

import landscape4.UpdateDelta
import app.layers.RandomUtils
import script.DelayScript
import app.util.DelayRange
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener

abstract class ActorSpawner(protected val welriVex: WelriVex) {
	/**
	 * Only stop() reads this, so stopping before start or stopping twice detaches nothing.
	 */
	private var running = false
	private var spawningEnabled = true
	protected lateinit var delayScript: DelayScript
	protected var delayRange: DelayRange? = null

	/**
	 * On a moment change the delay is started or cancelled before the subclass sees the delta.
	 */
	private val deltaListener = ObjectEventListener<Any?> {
		val d = (it as DeltaEvent).delta as UpdateDelta
		if (d.momentDelta?.momentChanged == true) {
			updateEnabledState()
		}
		onContextDelta(d)
	}

	private val scriptListener = ObjectEventListener<Any?> {
		// A finish that arrives with the delay cancelled neither spawns nor reschedules, so
		// cancelling ends the cycle.
		if (delayScript.isCancelled) {
			return@ObjectEventListener
		}

		spawn(true)
		scheduleNext()
	}

	fun stop() {
		// Runs before the running check, so subclasses get onStop even when the spawner never
		// started.
		onStop()

		if (!running) {
			return
		}
		running = false

		delayScript.finishEvent.remove(scriptListener)
		if (delayScript.isRunning) {
			delayScript.cancel()
		}

		welriVex.context.changeEvents.remove(deltaListener)
	}

	/** Turns spawning off, or back on where the spawner's own rules allow it. */
	fun setEnabled(value: Boolean) {
		spawningEnabled = value
		// Before start only the flag is stored; start reads it itself.
		if (running) updateEnabledState()
	}

	protected open fun shouldRun(): Boolean = true

	protected open fun onStop() {}

	protected open fun onContextDelta(delta: UpdateDelta) {}

	protected open fun onStart() {}

	protected abstract fun getSpawnCount(): Int

	protected abstract fun spawnActor(fromEdge: Boolean)

	protected fun spawnInitial() {
		val count = getSpawnCount()
		for (i in 0 until count) {
			spawn(false)
		}
	}

	protected fun scheduleNext() {
		if (delayScript.isRunning) {
			delayScript.cancel()
		}

		// Draws a fresh random delay each time; for the bike range (5000, 120000) that is
		// somewhere between 5 s and 2 min.
		val delay = RandomUtils.randomLongInRange(delayRange!!)
		delayScript.timeoutMs = delay
		delayScript.start()
	}

	fun spawn(fromEdge: Boolean) {
		spawnActor(fromEdge)
	}

	fun start() {
		running = true
		onStart()

		val timeline = welriVex.context.renderer.timeline
		val delay = DelayScript(1000L)
		delayScript = delay
		delay.ticker = timeline
		delay.finishEvent.add(scriptListener)

		welriVex.context.changeEvents.add(deltaListener)
		// The first batch is placed along the street (fromEdge false); later spawns from the timer
		// come from the edge.
		if (spawningEnabled && shouldRun()) {
			spawnInitial()
			scheduleNext()
		}
	}

	// Starts or stops the delay when spawning becomes allowed or disallowed.
	protected fun updateEnabledState() {
		val enabled = spawningEnabled && shouldRun()
		// Acting only on a mismatch keeps repeated calls from restarting a running delay.
		if (enabled == delayScript.isRunning) {
			return
		}

		if (enabled) {
			scheduleNext()
		} else {
			delayScript.cancel()
		}
	}
}
