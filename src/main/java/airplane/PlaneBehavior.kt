package airplane

import app.time.DelayTimer
import rs.lib.mp.gl.actor.PhysicsActor
import script.BaseTask

/**
 * Base for a plane's scripted motion; the actor is read through the plane, so it must be attached
 * first.
 *
 * The plane launches it: launch() runs the script and then start(), the behaviour's own start-up.
 * Each tick of the plane reaches update(), each tick of the task's timer onTimer(); enabling or
 * disabling it calls setActive(), and when it ends, completed or cancelled, release() lets go of
 * what it holds.
 */
abstract class PlaneBehavior(@JvmField var plane: PlanePart) : BaseTask() {
    val actor: PhysicsActor get() = plane.actor

    /** The clock time of the last step, in ms. */
    protected var prevTime = 0L

    override fun launch() {
        super.start()
        if (running) {
            start()
        }
    }

    /** The behaviour's own start-up, run by launch() once the task runs. */
    abstract override fun start()

    /** Running and not paused. */
    fun isValid(): Boolean = running && isEnabled

    /** Ends the behaviour once its motion is done. */
    protected fun releaseTask() {
        finish()
    }

    open fun setActive(value: Boolean) {
    }

    open fun update(time: Long) {
    }

    protected open fun onTimer(e: DelayTimer) {
    }

    open fun release() {
    }

    override fun onEnabledChanged(value: Boolean) {
        setActive(value)
    }

    override fun onUpdate(delta: Long) {
        update(delta)
    }

    override fun onTimerEvent(timer: DelayTimer) {
        onTimer(timer)
    }

    override fun onFinished() {
        release()
    }
}
