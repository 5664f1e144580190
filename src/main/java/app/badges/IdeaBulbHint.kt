/*
 * Shows an idea-bulb sprite and pulses its tint while visible by listening to a timeline ticker.
 * setVisible toggles the subscription and the sprite, then runs the listener once so the tint is
 * current at once.
 */
package app.badges

import landscape.YoStage
import color.ColorTransforms
import kotlin.math.abs
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureDisplayObject
import java.lang.System
import app.time.TimelineController

class IdeaBulbHint(timer: TimelineController) {
    private val ticker: TimelineController
    var bulb: TextureDisplayObject
        private set
    private var phase = 1
    private var shown: Boolean = true
    private val tickListener: ObjectEventListener<Long>

    init {
        ticker = timer
        val atlas = YoStage.getInstance().atlas
        bulb = TextureDisplayObject(atlas.requireRegion("idea-bulb"))
        bulb.setColorLight(COLOR)
        phase = 2
        // Pulses the bulb tint with a two second period
        tickListener = ObjectEventListener<Long> {
            if (phase != 2) return@ObjectEventListener
            // The position in a 2000 ms cycle sets the tint: at 0 ms it is 0.2 + 0.7 * 0.5 = 0.55,
            // at 500 ms 0.375, at 1000 ms 0.2, then it climbs back.
            val alpha = (0.2f + 0.7f * abs((System.currentTimeMillis() % 2000L).toFloat() / 2000L - 0.5)).toFloat()
            ColorTransforms.setTint(bulb.requestColorTransform(), COLOR, alpha)
            bulb.applyColorTransform()
        }
    }

    fun setVisible(value: Boolean) {
        // Repeated calls return here, so the listener is never added twice.
        if (this.shown == value) return
        this.shown = value
        if (value) {
            subscribe()
        } else {
            unsubscribe()
        }
        bulb.setVisible(value)
        tickListener.onEvent(0L)
    }

    private fun subscribe() {
        ticker.onTick.add(tickListener)
    }

    private fun unsubscribe() {
        ticker.onTick.remove(tickListener)
    }

    companion object {
        private const val COLOR = 0x1577C3
    }
}
