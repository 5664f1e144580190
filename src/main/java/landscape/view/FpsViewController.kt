/*
 * In debug mode only, start adds a white text view to the main content, turns on the renderer's
 * frame stats and starts a one-second timer whose ticks call update. Each update shows the frames
 * counted since the previous tick, then remembers the count. dispose detaches the listener, stops
 * the timer and takes the text view away.
 */
package landscape.view

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import app.debug.MainFragment
import app.time.DelayTimer
import debug.DebugFlags
import rs.core.event.ObjectEventListener
import yo.app.R

/**
 * In debug mode, shows the renderer's frame rate over the main screen, counted once a second from
 * the renderer's frame stats.
 */
class FpsViewController(private val fragment: MainFragment) {
    private var textView: TextView? = null
    private val timer = DelayTimer(1000L)
    private var lastFrameCount = 0

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            update()
        }
    }

    fun start() {
        // Outside debug mode nothing is set up, and dispose only stops the idle timer.
        if (!DebugFlags.isDebugMode) return
        val layout = fragment.requireView().findViewById<ViewGroup>(R.id.main_content)
        val view = TextView(fragment.requireContext())
        view.setTextColor(Color.WHITE)
        layout.addView(view)
        textView = view
        val stats = fragment.win.getGlController().androidRenderer.frameStats
        stats.setEnabled(true)
        stats.start()
        lastFrameCount = 0
        timer.onTick.add(tickListener)
        timer.start()
    }

    private fun update() {
        val stats = fragment.win.getGlController().androidRenderer.frameStats
        val count = stats.frameCount
        // Counts of 180 and then 240 at two ticks show "fps: 60".
        textView?.text = "fps: " + (count - lastFrameCount)
        lastFrameCount = count
    }

    fun dispose() {
        timer.onTick.remove(tickListener)
        timer.stop()
        val view = textView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        textView = null
    }
}
