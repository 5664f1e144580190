/*
 * Finishes the guide once the controller's load task signals, and records itself as the single
 * live instance in a companion field. onLaunch hands attachFinishListener to the GL thread
 * controller, which subscribes finishListener and starts the task. The listener unsubscribes
 * itself on the first signal and then ends the guide through the main-thread clock, unless a
 * finish is already requested or done. onDispose drops the subscription and clears the instance
 * field.
 */
package app.guide

import runtime.Clock
import app.analytics.Logger
import rs.core.event.SimpleEventListener
import rs.core.event.ActionSignal

class InstanceGuide2(host: GuideController) : TimedGuide(host) {

    init {
        val previous = ourInstance
        if (previous != null) {
            // A second instance is only logged; the assignment below still replaces the earlier
            // one.
            Logger.logException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    override fun onLaunch() {
        controller.glThreadController.remove { attachFinishListener() }
    }

    override fun onDispose() {
        super.onDispose()
        controller.loadTask.event.remove(finishListener)
        ourInstance = null
    }

    private fun attachFinishListener() {
        if (this.isFinished) return
        val task = controller.loadTask
        task.event.add(this.finishListener)
        task.start()
    }

    private val finishListener = object : SimpleEventListener {
        override fun onEvent() {
            if (this@InstanceGuide2.isFinished) return
            controller.loadTask.event.remove(this)
            Clock.mainThread().remove { finishIfActive() }
        }

        private fun finishIfActive() {
            if (this@InstanceGuide2.finishRequested) return
            if (this@InstanceGuide2.isFinished) return
            this@InstanceGuide2.finish()
        }
    }

    companion object {
        private var ourInstance: InstanceGuide2? = null
    }
}

/** Fired once the tutorial has taken its views down. */
private val InspectorTouchTutorial.event: ActionSignal
    get() = eventDispatcher

private fun ActionSignal.add(listener: SimpleEventListener) = addListener(listener)

private fun ActionSignal.remove(listener: SimpleEventListener) = unsubscribe(listener)
