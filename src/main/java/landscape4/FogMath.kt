package landscape4

import kotlin.math.ln

/**
 * Fog after Koschmieder: the visibility distance is where the fog leaves 2 % contrast, so the fog
 * density is visibilityFactor() / visibility.
 */
object FogMath {
    private const val CONTRAST_THRESHOLD = 0.02

    fun visibilityFactor(): Float = (-ln(CONTRAST_THRESHOLD)).toFloat()
}
