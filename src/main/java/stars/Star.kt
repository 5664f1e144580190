/*
 * Animates a single shooting star that streaks diagonally from a random point on the top edge of
 * the star field. It runs until it passes a side or bottom edge, then removes itself. The
 * constructor builds a thin quad that fades along its length, picks a straight path with
 * computeBounds, rotates the quad to match, and registers it with the field. After start(), each
 * timer tick sets the position from the elapsed time along that path. When the star passes the
 * path's end, it calls release(), which stops the timer and unregisters the star.
 */
package stars

import color.ColorUtils2
import app.util.DelayRange
import app.geom.Bounds
import app.layers.RandomUtils
import app.time.DelayTimer
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.ColorBox
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan
import kotlin.random.Random

class Star(private val starField: StarField) : ColorBox() {
    private var speed = 0f
    /**
     * 1000/30 is integer division, so the timer fires every 33 ms, roughly 30 updates per second.
     */
    private val ticker = DelayTimer(1000/30L)
    private val length = 150f
    private val bounds: Bounds
    private val maxSpeed = 2000f

    init {
        // The quad is 150 units long on its local y axis: 0.8 wide at the top and 1.0 wide at the
        // bottom. The top vertices are half-transparent white and the bottom ones fully
        // transparent, so the streak fades out along its length.
        setVertexPosition(0, -0.4f, -length / 2f)
        setVertexPosition(1, 0.4f, -length / 2f)
        setVertexPosition(2, -0.5f, length / 2f)
        setVertexPosition(3, 0.5f, length / 2f)
        val c1 = ColorUtils2.toArgb(0xffffff, 0.5f)
        val c0 = ColorUtils2.toArgb(0xffffff, 0f)

        setVertexColorArgb(0, c1)
        setVertexColorArgb(1, c1)
        setVertexColorArgb(2, c0)
        setVertexColorArgb(3, c0)
        bounds = computeBounds()
        // The path angle plus 90 is converted from degrees to radians.
        setRotation(((bounds.angle() + 90)/180 * PI).toFloat())
        // addStar also applies the sky-based alpha and scale, so the star must be added before it
        // is shown.
        starField.addChild(this)
        starField.addStar(this)
    }

    private fun computeBounds(): Bounds {
        // The start is a random x on the top edge (y0 = 0), with a 20–70° angle aimed at the right
        // edge. A start in the right half mirrors the angle to 180 − angle (30 becomes 150) and
        // aims at the left edge instead.
        var angle = RandomUtils.randomFloatInRange(DelayRange(20f, 70f))
        var x0 = Random.nextFloat() * starField.getWidth()
        var x1 = starField.getWidth()
        if (x0 > starField.getWidth() / 2) {
            angle += (90 - angle) * 2
            x1 = 0f
        }
        // Example with a 1000×500 field, x0 = 200 and 45°: m = 1 and h = 800 ≥ 500, so the path
        // ends on the bottom edge at x1 = 500 + 200 = 700. Mirrored, with x0 = 800 and 135°: m =
        // −1 and h = 800, so x1 = −500 + 800 = 300.
        val m = tan(angle * PI / 180f).toFloat()
        val y0 = 0f
        var y1 = starField.getHeight()
        val height = starField.getHeight()
        val h = m * (x1 - x0)
        if (m == 0f || abs(h) < height) {
            y1 = y0 + h
        } else {
            x1 = (y1 - y0) * (1 / m) + x0
        }
        return Bounds(x0, y0, x1, y1)
    }

    /**
     * Stops the timer and detaches the listener before leaving the field, so no further tick moves
     * a star that has been removed.
     */
    fun release() {
        ticker.stop()
        ticker.tickEvent.remove(tickListener)
        starField.removeChild(this)
        starField.removeStar(this)
    }

    fun start() {
        // Runs one update immediately so the star is positioned before the first timer tick.
        tickListener.onEvent(ticker)
        ticker.tickEvent.add(tickListener)
        ticker.start()
    }

    private val tickListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // The value stored in speed is actually the fraction of the path covered. For a path
            // 1000 long, after 15 ticks: 15 × 33 / 1000 = 0.495 s, and 0.495 × 2000 / 1000 = 0.99.
            val elapsedTimeSec = ticker.getTickCount().toFloat() * ticker.delay.toFloat() / 1000f
            speed = elapsedTimeSec * maxSpeed / bounds.length()
            x = bounds.start.coords()[0] + bounds.dx() * speed
            y = bounds.start.coords()[1] + bounds.dy() * speed

            // The star releases itself from inside its own tick callback once it has passed the
            // end of the path.
            if (speed > 1) {
                release()
            }
        }
    }
}
