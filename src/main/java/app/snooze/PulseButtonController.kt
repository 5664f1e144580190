package app.snooze

import app.button.RsButton
import app.time.TimelineController
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.Rect2
import kotlin.math.cos

/**
 * Drives a pulse effect on the snooze button, repeating every 4 seconds.
 * Each pulse: smooth scale up → short hold → smooth scale down.
 */
class PulseButtonController(
    private val ticker: TimelineController,
    private val button: RsButton,
) {
    private var bounds: Rect2? = null
    private var elapsed = 0L
    private val tickListener = ObjectEventListener<Long> {
        // Bounds are captured once from the first laid-out frame; a zero width means layout has
        // not happened yet.
        if (button.stage == null) return@ObjectEventListener
        if (bounds == null) {
            if (button.width == 0f) return@ObjectEventListener
            bounds = Rect2()
            val k = bounds!!
            k.setX(button.x)
            k.setY(button.y)
            k.setWidth(button.width)
            k.setHeight(button.height)
        }
        // The renderer sets currentTime to the last frame's delta, so the deltas add up to the
        // elapsed time, as in WobbleButtonController.
        elapsed += ticker.currentTime
        // A 4000 ms period: phase 0.5 falls at 2000 ms into the cycle.
        val phase = elapsed % 4000L / 4000f

        // Rises over 0–0.3 along a half cosine, holds at full size over 0.3–0.35, then eases back
        // down over 0.35–1.0.
        val t = if (phase < 0.3f) {
            (cos((phase / 0.3f + 1) * Math.PI) / 2 + 0.5).toFloat()
        } else if (phase < 0.35f) {
            1f
        } else {
            1 - (cos(((phase - 0.35f) / 0.65f + 1) * Math.PI) / 2 + 0.5).toFloat()
        }
        // grows up to 1.2x
        val factor = 1 + t * 0.20000005f
        button.scaleX = factor
        button.scaleY = factor
    }

    /**
     * Sets content and label modes before centring the pivot, so scaling grows from the middle;
     * throws if either is missing.
     */
    private fun onAddedToStage() {
        checkNotNull(button.content).setMode(4)
        checkNotNull(button.label).setGlyphScale(4)
        button.onAddedToStage.disconnectAction(this::onAddedToStage)
        button.validate()
        button.pivotX = button.width / 2f
        button.pivotY = button.height / 2f
    }

    fun start() {
        button.onAddedToStage.connectAction(this::onAddedToStage)
        ticker.changed.addListenerNow(tickListener)
    }

    /**
     * Scale is left as it was when stopped; only rotation is reset.
     */
    fun stop() {
        ticker.changed.unsubscribe(tickListener)
        button.rotation = 0f
    }

    companion object
}
