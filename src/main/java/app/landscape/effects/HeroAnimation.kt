/*
 * Shows one large text label in the container and plays a single fade-and-grow animation on it.
 * start() fixes its color, alpha and pivot, then a DelayTimer(16) calls the tick listener, which
 * turns elapsed time into a progress value from 0 to 1. That progress sets both the fade and the
 * scale. fadeOutEvent fires when the fade-out begins, and finishedEvent fires once progress passes
 * 1 and the text has been removed.
 */
package app.landscape.effects

import app.button.ControlRegistry
import runtime.Clock
import app.text.TextField
import app.text.TextFieldFactory
import app.time.DelayTimer
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.max
import kotlin.math.min

class HeroAnimation(theme: ControlRegistry, private val container: DisplayObjectContainer) {
    val text: TextField = TextFieldFactory.createTextFieldWithDefaultManager(theme.hugeFontStyle).apply {
        setInteractive(false)
        setName("hero")
        alignment = 1
        setVisible(false)
        setGlyphScale(4)
        setText("This is a test")
    }
    private var originalWidth: Float = 0.0f
    private var originalHeight: Float = 0.0f
    var duration: Long = 1000
    var startScale: Float = 1.0f
    var endScale: Float = 2.0f
    private var startTime: Long = 0
    private var lastTime: Long = 0
    private var progress: Float = 0.0f
    /**
     * Values other than 0, 1 and 2 leave the vertical pivot as it was when start() runs.
     */
    var pivotMode = 0 // 0 - center, 1 - top, 2 - bottom
    private var completed = false

    val finishedEvent = FunctionSignal()
    val fadeOutEvent = FunctionSignal()

    var color: Int = 0xffffff
    var alpha: Float = 1.0f
    var x: Float = 200f
    var y: Float = 200f

    companion object

    // Timer for updating the animation
    private val ticker = DelayTimer(16)
    private val tickListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            text.setVisible(true)
            val currentTime = Clock.now()
            lastTime = currentTime

            // Calculate the progress of the animation based on the current time and duration
            progress = (currentTime - startTime).toFloat() / duration
            if (progress > 1.0f) {
                progress = 1.0f
                dispose()
            }
            val alpha: Float
            // Fade phases: progress 0.1 gives 1 - 0.1/0.2 = 0.5 while fading in, 0.2 to 0.4 holds
            // at 1, and 0.7 gives 1 - 0.3/0.6 = 0.5 while fading out.
            if (progress < 0.2f) {
                alpha = 1 - (0.2f - progress) / 0.2f
            } else if (progress > 0.4f) {
                // start() resets completed, so each run emits fadeOutEvent once.
                if (!completed) {
                    completed = true
                    fadeOutEvent.emit(null)
                }
                alpha = 1 - (progress - 0.4f) / (1.0f - 0.4f)
            } else {
                alpha = 1.0f
            }
            // The local alpha shadows the field, so the field is reached through
            // this@HeroAnimation and scales the clamped phase value.
            text.setAlpha(this@HeroAnimation.alpha * max(0.0f, min(1.0f, alpha)))

            // Scale the text size over time
            val x = this@HeroAnimation.x
            val y = this@HeroAnimation.y
            val scale = startScale + (endScale - startScale) * progress

            // With startScale 1, endScale 2 and progress 0.5, scale is 1.5 and both axes get
            // 0.525.
            val scaledWidth = scale * 0.35f
            val scaledHeight = scale * 0.35f

            text.setX(x)
            text.setY(y)
            text.scaleX = scaledWidth
            text.scaleY = scaledHeight
        }
    }

    fun start() {
        completed = false
        originalWidth = text.width
        originalHeight = text.height
        text.multColor = color
        text.setAlpha(alpha)
        // x always names the horizontal centre of the text, and pivotMode only picks the vertical
        // anchor.
        text.setPivotX(text.width / 2)
        when (pivotMode) {
            0 -> text.setPivotY(text.height / 2)
            1 -> text.setPivotY(0f)
            2 -> text.setPivotY(text.height)
        }

        ticker.tickEvent.addListenerNow(tickListener)
        lastTime = Clock.now()
        startTime = Clock.now()

        ticker.start()
    }

    private fun dispose() {
        ticker.tickEvent.unsubscribe(tickListener)
        ticker.stop()
        if (!text.isDisposed) {
            container.removeChild(text)
        }
        finishedEvent.emit(null)
    }

    init {
        container.addChild(text)
    }
}
