/*
 * Builds a two-point alpha gradient from the landscape's fog colours, which SkyModel blends into
 * its sky gradient, and looks up colour by altitude in it. The gradient is filled lazily by
 * ensureAlphaGradient and refilled after invalidate clears the initialized flag. Landscape light
 * or full changes call invalidate through the listener, and invalidate also makes the model report
 * changed colours. dispose removes that listener.
 */
package sky

import landscape4.UpdateDelta
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import color.AlphaColor
import gradient.GradientControlPoint
import gradient.GradientUtils

class SkyMistCover(private val skyModel: SkyModel) {
    private val alphaGradient: ArrayList<GradientControlPoint>
    private var initialized = false
    /**
     * Scratch colour reused by both fog lookups; its colour and alpha are copied into the control
     * points right away.
     */
    private val tempColor = AlphaColor()

    private val listener =
        object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                onDelta(value as DeltaEvent)
            }

            private fun onDelta(e: DeltaEvent) {
                val d = e.delta as UpdateDelta
                if (d.allChanged || d.lightChanged) {
                    invalidate()
                }
            }
        }

    init {
        skyModel.landscapeContext.changeEvents.addListenerNow(listener)
        // Two points that ensureAlphaGradient overwrites in place, setting their ratios to 0 and
        // 255.
        alphaGradient =
            arrayListOf(
                GradientControlPoint(0xFFFFFF, 0F, 0f),
                GradientControlPoint(0xFFFFFF, 255f, 0f))
    }

    private fun isEnabled(): Boolean {
        return true
    }

    fun ensureAlphaGradient(): ArrayList<GradientControlPoint>? {
        if (!isEnabled()) {
            return null
        }
        if (!initialized) {
            initialized = true
            val gradient = alphaGradient
            val colorTemperatures = skyModel.landscapeContext.fog
            colorTemperatures.fillColorWithFog(2000.0F, tempColor)
            val v0 = gradient[0]
            v0.color = tempColor.color
            v0.ratio = 0f
            v0.alpha = tempColor.alpha
            // The two fog lookups fill the 0 and 255 ends, so ratios in between interpolate
            // between the results for 2000 and 7000.
            colorTemperatures.fillColorWithFog(7000.0F, tempColor)
            val v1 = gradient[1]
            v1.color = tempColor.color
            v1.ratio = 255f
            v1.alpha = tempColor.alpha
        }
        return alphaGradient
    }

    private fun alphaColorForRatio(ratio: Float, outColor: AlphaColor): AlphaColor? {
        val gradient = ensureAlphaGradient() ?: return null
        var color = GradientUtils.getLinearAlphaColor(gradient, ratio, outColor)
        if (color == null) {
            severe("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=$ratio, gradient array...\n$gradient")
            // The fallback is a new AlphaColor, not outColor, so callers must use the returned
            // value.
            color = AlphaColor(0xffffff, 0f)
        }
        return color
    }

    fun invalidate() {
        initialized = false
        skyModel.markStale()
    }

    fun dispose() {
        skyModel.landscapeContext.changeEvents.unsubscribe(listener)
    }

    fun requireAlphaColor(altitude: Float, outColor: AlphaColor): AlphaColor {
        // checkNotNull throws IllegalStateException on a null result, which happens only when
        // isEnabled is false.
        return checkNotNull(alphaColorAtRatio(altitude, outColor))
    }

    fun alphaColorAtRatio(altitude: Float, outColor: AlphaColor): AlphaColor? {
        val h = skyModel.getHeight()
        // Clamps altitude into 0..height and maps it to 0..255; with height 400, altitude 100
        // gives ratio 63.75.
        val y = if (altitude < 0) 0f else if (altitude > h) h else altitude.toFloat()
        return alphaColorForRatio((y / h) * 255f, outColor)
    }


}
