/*
 * Samples a color and alpha at a ratio from 0 to 255 along stops sorted by ascending ratio,
 * writing into the given AlphaColor or a new one.
 */
package gradient

import rs.core.severe
import color.AlphaColor
import color.ColorUtils

object GradientUtils {
    /**
     * Calculates linear gradient value
     */
    @JvmStatic
    fun getLinearAlphaColor(cpa: ArrayList<GradientControlPoint>?, ratio: Float, result: AlphaColor? = null): AlphaColor? {
        var r: Float = ratio
        val result = result ?: AlphaColor()

        var p1: GradientControlPoint
        var p2: GradientControlPoint? = null
        var dp: Float

        if (cpa == null) {
            severe("GradientUtil.getLinearAlphaColor(), cpa==null")
            return null
        }
        // Out-of-range ratios are logged and then clamped to 0 or 255.
        if (r < 0 || r > 255) {
            severe("GradientUtil.getLinearValue(), ratio is out of range, ratio=$r")
            if (r < 0) {
                r = 0f
            }
            if (r > 255) {
                r = 255f
            }
        }
        if (cpa.size == 0) {
            severe("GradientUtil.getLinearAlphaColor(), cpa.size=0")
            return null
        }

        // Ratios before the first stop take the first stop's color.
        if (r < cpa[0].ratio) {
            result.color = cpa[0].color
            result.alpha = cpa[0].alpha
            return result
        }
        if (cpa.size == 1) {
            result.color = cpa[0].color
            result.alpha = cpa[0].alpha
            return result
        }

        p1 = cpa[0]
        // Finds the first stop whose ratio is at or above r; p1 is the stop before it.
        for (i in 1 until cpa.size) {
            p2 = cpa[i]
            if (p2.ratio >= r) break
            p1 = p2
            p2 = null
        }
        // A ratio past the last stop returns null; for example, stops at 0 and 200 with r = 230.
        if (p2 == null) {
            severe("GradientUtil.getLinearAlphaColor(), p2=0")
            return null
        }
        // Example: p1 at 50, p2 at 150 and r = 75 give dp = 0.25; alpha going from 100 to 60 gives
        // 90.
        dp = (r - p1.ratio) / (p2.ratio - p1.ratio)
        result.color = ColorUtils.interpolate(p1.color, p2.color, dp)
        result.alpha = p1.alpha + (p2.alpha - p1.alpha) * dp
        return result
    }
}
