/*
 * Base for a sky display box that owns its SkyModel, which starts disabled. setOnStageState adds a
 * listener when the box goes on stage and removes it when it leaves, so model deltas reach
 * onModelChanged only while on stage. Subclasses get a helper that stretches RsBox children to
 * full size.
 */
package landscape.sky

import app.track.RsBox
import landscape4.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import sky.SkyModel

abstract class Sky(private val context: LandscapeContext) : RsBox() {

    private var active4 = false

    protected abstract fun onModelChanged(e: DeltaEvent)

    val skyModel: SkyModel = SkyModel(context)


    init {
        skyModel.enabled = false
    }

    private val modelListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onModelChanged(value)
        }
    }



    override fun setOnStageState(value: Boolean) {
            // Repeated calls with the same state return early, so the listener is never added
            // twice.
            if (active4 == value) return
            active4 = value
            super.setOnStageState(value)
            if (value) {
                skyModel.eventDispatcher.addListenerNow(modelListener)
            } else {
                skyModel.eventDispatcher.unsubscribe(modelListener)
            }
        }

    protected fun layoutChildren() {
        for (child in children) {
            if (child is RsBox) {
                child.setBounds(0f, 0f, width, height)
            }
        }
    }

    override fun doDispose() {
        super.doDispose()
        skyModel.dispose()
    }
}
