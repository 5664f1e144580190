/*
 * Base for RainSheet. It holds play state, wind speed, intensity and the screen diagonal. It calls
 * onParamsChanged only when intensity or the diagonal actually changes, and onShown only when the
 * sheet turns visible.
 */
package app.weather.precip

import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture

abstract class WeatherSheet(protected val texture: MpTexture) : GlRenderable() {
    private var sheetScale = 1f
    protected var screenDiagonal = 0
        private set
    private var shown = true
    var isPlay = false
    var intensity: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            notifyParamsChanged()
        }
    var windSpeed = 0f


    private fun notifyShown() {
        onShown()
    }

    private fun notifyParamsChanged() {
        onParamsChanged()
    }

    protected abstract fun onShown()

    protected abstract fun onParamsChanged()

    override fun setVisible(value: Boolean) {
        if (shown == value) return
        shown = value
        super.setVisible(value)
        if (value) notifyShown()
    }

    /**
     * The sheet's own scale (screen density over 160 dpi), which sizes its particles; the
     * display scale stays 1.
     */
    override fun getScale(): Float = sheetScale

    override fun setScale(scale: Float) {
        sheetScale = scale
    }

    fun setScreenSize(width: Int, height: Int) {
        // A 1080 by 1920 screen gives sqrt(4852800), which truncates to a diagonal of 2202.
        val value = Math.sqrt((width * width + height * height).toDouble()).toInt()
        if (screenDiagonal == value) return
        screenDiagonal = value
        notifyParamsChanged()
    }

    companion object {
        /**
         * Rounds up to a power of two by copying the highest set bit into all lower bits and
         * adding 1: 5 gives 8, 8 stays 8, and 0 gives 0.
         */
        fun nextPowerOfTwo(n: Int): Int {
            var n = n
            n--
            n = n or (n shr 1)
            n = n or (n shr 2)
            n = n or (n shr 4)
            n = n or (n shr 8)
            n = n or (n shr 16)
            return n + 1
        }
    }

}
