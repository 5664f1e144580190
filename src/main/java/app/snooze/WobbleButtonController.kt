/*
 * Rotates the dismiss button on ticker ticks, adding each frame's currentTime to elapsed to find
 * the position within a 3000 ms cycle. start() connects a one-time handler that centers the pivot
 * once the button is on stage, and subscribes the tick listener. stop() unsubscribes it and sets
 * rotation back to 0, while elapsed keeps its value.
 */
package app.snooze

import app.button.RsButton
import app.time.TimelineController
import rs.core.event.ObjectEventListener
import kotlin.math.sin

/**
 * Drives a periodic wobble on the dismiss button: a short shake at the start of every
 * 3-sec cycle, replaced by one full turn on every tenth cycle.
 */
class WobbleButtonController(
    private val ticker: TimelineController,
    private val button: RsButton,
) {
    private var elapsed = 0L
    private fun onAddedToStage() {
        button.onAddedToStage.disconnectAction(this::onAddedToStage)
        button.validate()
        button.pivotX = button.width / 2f
        button.pivotY = button.height / 2f
    }

    private val tickListener = ObjectEventListener<Long> {
        if (button.stage == null) return@ObjectEventListener
        elapsed += ticker.currentTime

        val phase = elapsed % PERIOD.toLong()
        // The button only moves in the first 20% (600 ms) of a cycle. For example, elapsed 27300
        // gives cycle 9, so isTriple is true, t is 0.1, wt is 0.5, and the turn is 180°, or π
        // radians.
        val t = phase / PERIOD // 0..1 within a 3-sec cycle
        val cycle = (elapsed / PERIOD).toLong()
        val isTriple = cycle % 10 == 9L

        if (t <= WOBBLE_FRACTION) {
            val w = if (isTriple) {
                val wt = t / WOBBLE_FRACTION
                (wt * 1 * TRIPLE_AMPLITUDE).toDouble() // one full turn
            } else {
                val wt = t / WOBBLE_FRACTION
                // Outside the triple cycle, the sine argument runs from 0 to 20 radians, giving
                // about three swings of ±15°.
                sin((wt * 20).toDouble()) * AMPLITUDE
            }
            val r = (w * Math.PI / 180f).toFloat()
            button.rotation = r
        } else {
            button.rotation = 0f
        }
    }

    fun start() {
        button.onAddedToStage.connectAction(this::onAddedToStage)
        ticker.changed.addListenerNow(tickListener)
    }

    fun stop() {
        ticker.changed.unsubscribe(tickListener)
        button.rotation = 0f
    }

    companion object {
        private const val PERIOD = 3000f
        private const val WOBBLE_FRACTION = 0.2f
        private const val TRIPLE_AMPLITUDE = 360
        private const val AMPLITUDE = 15.0
    }
}
