/*
 * Turns a scroll velocity, view size and texture size into a wrapped UV shift for a scrolling
 * texture. Each setter returns early when nothing changed, otherwise calls updateScroll, which
 * converts velocity into a time period per texture repeat and rebases the stored offsets so the
 * position stays continuous when the speed changes. updateOffsets then writes the wrapped shift
 * for a given time into uvShift and can be called on its own with each new time.
 */
package app.sky.clouds

import rs.lib.mp.pixi.FloatMath
import graphics.math.Vec2
import runtime.Clock
import debug.DebugFlags
import rs.lib.mp.pixi.Point2
import kotlin.math.floor

class TextureScroller {
    /**
     * Per-axis time per full texture repeat currently used for integration; 0 means that axis is
     * still.
     */
    private var scrollSpeed: Vec2
    private val velocity: Vec2
    private var speedX: Float
    private var speedY: Float
    private var offsetX: Double
    private var offsetY: Double
    private var viewWidth = 0
    private var viewHeight = 0
    private var textureSize: Point2? = null
    /**
     * Only the first two of the four entries are ever written.
     */
    val uvShift: FloatArray

    init {
        velocity = Vec2(0f, 0f)
        speedX = 0f
        speedY = 0f
        scrollSpeed = Vec2(0f, 0f)
        offsetX = 0.0
        offsetY = 0.0
        uvShift = floatArrayOf(0f, 0f, 0f, 0f)
    }

    private fun updateScroll() {
        // Nothing is computed until a texture size exists. Each setTextureSize call stores it
        // and applies the scroll.
        if (textureSize == null) return
        val vx = velocity.values[0]
        val vy = velocity.values[1]
        // A square view counts as wide.
        val isWide = viewWidth >= viewHeight

        // swap texture dimensions if view is wide
        val texW = if (isWide) textureSize!!.y.toInt() else textureSize!!.x.toInt()
        val texH = if (isWide) textureSize!!.x.toInt() else textureSize!!.y.toInt()

        // Example: texW 512 and vx 256 give (512 / 256) * 1000 = 2000, so the offset grows by 1
        // every 2000 clock units.
        speedX = if (vx == 0f) 0F else (texW / vx) * 1000
        speedY = if (vy == 0f) 0F else (texH / vy) * 1000

        // Current time, scaled by the debug time scale
        val now = (Clock.now().toDouble() / DebugFlags.timeScale).toLong()
        // Integrate using old speeds at old offsets
        val newOffsetX = (if (scrollSpeed.values[0] == 0f) 0.0 else now.toDouble() / scrollSpeed.values[0]) + offsetX
        val newOffsetY = (if (scrollSpeed.values[1] == 0f) 0.0 else now.toDouble() / scrollSpeed.values[1]) + offsetY
        // Adjust offsets so integrated value doesn't jump with new speed
        offsetX = newOffsetX - ((if (speedX == 0f) 0.0 else now.toDouble() / speedX))
        offsetY = newOffsetY - (if (speedY == 0f) 0.0 else now.toDouble() / speedY)
        scrollSpeed = Vec2(speedX, speedY)
        updateOffsets(now)
    }

    fun setVelocity(vx: Float, vy: Float) {
        // Approximate comparison, so tiny float changes skip the recompute.
        if (FloatMath.approxEqual(velocity.values[0], vx) && FloatMath.approxEqual(velocity.values[1], vy)) return
        velocity.values[0] = vx
        velocity.values[1] = vy
        updateScroll()
    }

    fun setViewSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        updateScroll()
    }

    fun setTextureSize(width: Int, height: Int) {
        val p = textureSize
        // The first size is stored, then the scroll is recomputed.
        if (p == null) {
            textureSize = Point2(width.toFloat(), height.toFloat())
            updateScroll()
        } else {
            p.x = width.toFloat()
            p.y = height.toFloat()
            updateScroll()
        }
    }

    /**
     * Position is now/scrollSpeed + offset per axis, wrapped into [0,1): 2.3 becomes 0.3 and -0.25
     * becomes 0.75.
     */
    fun updateOffsets(now: Long) {
        val isWide = viewWidth >= viewHeight
        val currentOffsetX = (if (scrollSpeed.values[0] == 0f) 0.0 else now.toDouble() / scrollSpeed.values[0]) + offsetX
        val currentOffsetY = (if (scrollSpeed.values[1] == 0f) 0.0 else now.toDouble() / scrollSpeed.values[1]) + offsetY
        // Wrap to [0,1)
        val t = currentOffsetX - floor(currentOffsetX)
        val s = currentOffsetY - floor(currentOffsetY)
        val tf = t.toFloat()
        val sf = s.toFloat()
        // Wide views swap axes, giving (-s, -t); otherwise the result is (-t, +s).
        uvShift[0] = if (isWide) -sf else -tf
        uvShift[1] = if (isWide) -tf else sf
    }
}
