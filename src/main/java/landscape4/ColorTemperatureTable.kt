/*
 * Models distance fog. The density comes from the visibility distance, the far color from the air
 * curve and the near color from the sky curve overlaid with the far fog; both are mixed toward a
 * fixed base times the ambient color by cloud cover. Opacity at distance d is 1 - exp(-d *
 * density), packed into the ARGB alpha byte. The near color reads the far fog, so markDirty
 * updates the far color first, and the context calls updateFarColor before refresh. Each change
 * flags lightChanged and airChanged on the context's delta.
 */
package landscape4

import color.AlphaColor
import color.ColorUtils2
import fogcolor.AirColorCurve
import fogcolor.SkyColorCurve
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

class ColorTemperatureTable(private val landscapeContext: LandscapeContext) {
    /**
     * Zero until updateDensity runs, which leaves unclamped opacities at 0.
     */
    private var density = 0f
    @JvmField
    var farColor = 0xffffff
    @JvmField
    var nearColor = 0xffffff

    /** The fog's own color, which it covers the distance with. */
    val fogColor: Int
        get() = farColor
    private val airCurve = AirColorCurve()
    private val skyCurve = SkyColorCurve()

    private fun computeNearColor(): Int {
        val landscapeSkyColor = 0x9daab2
        val ambientColor = landscapeContext.ambientLight.getAmbientColor()
        val lightenColor = ColorUtils2.multiply(landscapeSkyColor, ambientColor)
        val sunAltitude = landscapeContext.momentModel.astroModel.sunMoonState.sun.elevation
        val skyColor = skyCurve.valueAt(sunAltitude.toFloat()) as Int
        // The far fog at 7000 feeds the near color: with density equal to decayConstant its alpha
        // is 127, from 255 * 0.5.
        val fogColor = getFarFogArgb(7000f)
        val landscapeSkyColorWithFog = ColorUtils2.overlay(skyColor, fogColor)
        var color = ColorUtils2.mix(landscapeSkyColorWithFog, lightenColor, landscapeContext.momentModel.momentWeather.sky.cloudCover)
        return color
    }

    private fun computeFarColor(): Int {
        val landscapeSkyColor = 0x9daab2
        val ambientColor = landscapeContext.ambientLight.getAmbientColor()
        val lightenColor = ColorUtils2.multiply(landscapeSkyColor, ambientColor)
        val sunAltitude = landscapeContext.momentModel.astroModel.sunMoonState.sun.elevation
        val skyColor = airCurve.valueAt(sunAltitude.toFloat()) as Int
        return ColorUtils2.mix(skyColor, lightenColor, landscapeContext.momentModel.momentWeather.sky.cloudCover)
    }

    private fun refreshNearColor() {
        val newColor = computeNearColor()
        if (nearColor == newColor) return
        nearColor = newColor
        val delta = landscapeContext.getOrCreateDelta()
        delta.lightChanged = true
        delta.airChanged = true
    }

    fun updateFarColor() {
        val newColor = computeFarColor()
        if (farColor == newColor) return
        farColor = newColor
        landscapeContext.getOrCreateDelta().lightChanged = true
        landscapeContext.getOrCreateDelta().airChanged = true
    }

    private fun updateDensity() {
        val vizDistance = getFogDistance()
        // Visibility is floored at 110; a NaN distance stays NaN through max and gives density 0.
        val newDensity = densityFromVisibility(max(110f, vizDistance))
        if (density == newDensity) return
        density = newDensity
        val delta = landscapeContext.getOrCreateDelta()
        delta.lightChanged = true
        delta.airChanged = true
    }

    fun release() {
    }

    fun getOpacity(distance: Float): Float {
        // The clamped density keeps this opacity from falling below decayConstant's curve.
        return (1 - exp((-distance * densityClamped()).toDouble())).toFloat()
    }

    fun fillColorWithFog(distance: Float, dst: AlphaColor?): AlphaColor {
        val dst = dst ?: AlphaColor()
        // Uses the raw density, so with density 0 every distance gives opacity 0.
        val opacity: Float = (1 - exp((-distance * density).toDouble())).toFloat()
        dst.color = farColor
        dst.alpha = opacity
        return dst
    }


    /**
     * Unlike the near and far variants, the alpha is not coerced: distance 0 gives alpha 0 and
     * returns farColor.
     */
    fun getFogArgb(distance: Float): Int =
        (((1 - exp((-distance * density).toDouble())) * 255).toInt() shl 24) + farColor

    fun getNearFogArgb(distance: Float): Int = with(((1 - exp((-distance * densityClamped()).toDouble())) * 255).toInt()) {
        (coerceIn(0, 255) shl 24) + nearColor
    }

    fun getFarFogArgb(distance: Float): Int = with(((1 - exp((-distance * density).toDouble())) * 255).toInt()) {
        (coerceIn(0, 255) shl 24) + farColor
    }

    /**
     * Far before near, because computeNearColor reads the far fog color.
     */
    fun markDirty() {
        landscapeContext.getOrCreateDelta().airChanged = true
        updateFarColor()
        refreshNearColor()
    }

    fun refresh() {
        // Density first, so the near color samples the far fog with the new density.
        updateDensity()
        refreshNearColor()
    }

    fun getDensity():Float {
        return density
    }

    fun getFogDistance(): Float {
        return landscapeContext.momentModel.momentWeather.visibilityData.distance
    }

    private fun densityClamped():Float {
        // Returns the larger of density and decayConstant.
        return if (density > decayConstant) density else decayConstant
    }

    companion object {
        fun densityFromVisibility(value: Float): Float {
            if (value.isNaN()) return 0f
            // A zero visibility divides by 1 instead.
            return FogMath.visibilityFactor() / (if (value == 0f) 1f else value)
        }
        @JvmField
        val decayConstant: Float = -ln(0.5f).toFloat() / 7000f
    }
}
