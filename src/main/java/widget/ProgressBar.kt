package widget

import app.button.RsControl
import rs.lib.mp.pixi.ColorBox

/**
 * A horizontal progress bar: the track covers the bar's size, the fill the part of it the
 * progress gives (0 to 100; 25 fills a quarter).
 */
class ProgressBar : RsControl() {
    private val track = ColorBox()
    private val fill = ColorBox()
    private var progress = 0f

    init {
        setName("ProgressBar")
        addChild(track)
        addChild(fill)
    }

    fun setTrackColor(color: Int) {
        track.setColor(color)
    }

    fun setFillColor(color: Int) {
        fill.setColor(color)
    }

    /**
     * The progress shown before the task reports any.
     */
    fun setInitialValue(value: Float) {
        setProgress(value)
    }

    fun setProgress(value: Float) {
        if (progress == value) return
        progress = value
        invalidate()
    }

    override fun onUpdate() {
        track.setSize(getWidth(), getHeight())
        fill.setSize(getWidth() * progress / 100f, getHeight())
    }
}
