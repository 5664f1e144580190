package app.door

import app.house.NightWindow
import app.house.NightWindowItem
import app.time.DelayTimer
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.ColorBox

/**
 * The figure a named window shows at night: the dark silhouette of someone in the lit room (one
 * plain box stands in for the missing art), walking across the window and back while the window
 * is shown and playing. Taps stay with the window's light switch.
 */
class WindowFigure(window: NightWindow) : NightWindowItem(window) {
    private val figure = ColorBox()

    /**
     * Where the figure stands across the window, 0 (left edge) to 1 (right edge).
     */
    private var position = 0.5f
    private var step = STEP
    private var shown = false

    private val tickListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            onTick()
        }
    }

    private val timer = DelayTimer(TICK_MS).apply {
        tickEvent.addListenerNow(tickListener)
    }

    init {
        for (v in 0..3) figure.setVertexColor(v, COLOR, ALPHA)
        addChild(figure)
    }

    override fun show() {
        shown = true
        updateTimer()
    }

    override fun hide() {
        shown = false
        updateTimer()
    }

    override fun handleNightChange(night: Boolean): Boolean = false

    override fun doPlayChange(value: Boolean) {
        updateTimer()
    }

    private fun updateTimer() {
        val run = shown && isPlay()
        if (run == timer.isRunning()) return
        if (run) timer.start() else timer.stop()
    }

    override fun onValidate() {
        figure.setSize(width * WIDTH_RATIO, height * HEIGHT_RATIO)
        layout()
    }

    private fun onTick() {
        position += step
        // The figure turns back at either edge of the window.
        if (position >= 1f) {
            position = 1f
            step = -STEP
        } else if (position <= 0f) {
            position = 0f
            step = STEP
        }
        layout()
    }

    private fun layout() {
        figure.x = (width - figure.width) * position
        figure.y = height - figure.height
    }

    override fun doDispose() {
        timer.tickEvent.unsubscribe(tickListener)
        timer.stop()
        super.doDispose()
    }

    companion object {
        private const val TICK_MS = 50L
        /** One tick's walk, as a share of the window width: about 4 s from edge to edge. */
        private const val STEP = 0.0125f
        private const val WIDTH_RATIO = 0.3f
        private const val HEIGHT_RATIO = 0.8f
        private const val COLOR = 0x000000
        private const val ALPHA = 0.5f
    }
}
