/*
 * Base for boxes that react to landscape delta events only while on stage: going on stage
 * subscribes a listener to the context's deltaSignal, leaving unsubscribes it, and each event is
 * forwarded to onLandscapeEvent.
 */
package landscape2

import app.task.SoundManager
import app.track.RsBox
import landscape4.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener

abstract class LandscapeListenerTask(protected val landscapeContext: LandscapeContext) : RsBox() {
    private val landscapeListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onLandscapeEvent(value)
        }
    }

    override fun setOnStageState(onStage: Boolean) {
        // Skipping an unchanged state avoids adding the listener twice or removing one that was
        // never added.
        if (super.isOnStage2() == onStage) return
        super.setOnStageState(onStage)
        if (onStage) {
            this.landscapeContext.deltaSignal.addListenerNow(this.landscapeListener)
        } else {
            this.landscapeContext.deltaSignal.unsubscribe(this.landscapeListener)
        }
    }

    val soundManager: SoundManager
        get() = landscapeContext.soundManager

    override fun isOnStage2() = super.isOnStage2()

    protected abstract fun onLandscapeEvent(event: DeltaEvent)
}
