/*
 * Base for a layer inside a Sky. It reads the model through the owning sky and, like Sky, forwards
 * model delta events to onModelChanged only while on stage. The default handler does nothing, and
 * layoutChildren can be overridden.
 */
package landscape.sky

import app.track.RsBox
import landscape4.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import sky.SkyModel

abstract class SkyPart(protected val sky: Sky) : RsBox() {
    private var active5 = false
    protected open fun onModelChanged(e: DeltaEvent) {}

    private val modelListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onModelChanged(value)
        }
    }

    val landscapeContext: LandscapeContext get() = skyModel.landscapeContext
    val skyModel: SkyModel get() = sky.skyModel

    val model: SkyModel get() = skyModel

    override fun setOnStageState(value: Boolean) {
            // Repeated calls with the same state return early, so the listener is added at most
            // once.
            if (active5 == value) return
            super.setOnStageState(value)
            active5 = value
            if (value) {
                skyModel.eventDispatcher.addListenerNow(modelListener)
            } else {
                skyModel.eventDispatcher.unsubscribe(modelListener)
            }
        }

    /** Asks for a validation pass; onValidate runs on it. */
    protected fun scheduleUpdate() = invalidate()

    protected open fun layoutChildren() {
        for (child in children) {
            if (child is RsBox) {
                child.setBounds(0f, 0f, width, height)
            }
        }
    }
}
