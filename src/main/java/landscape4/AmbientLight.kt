/*
 * Computes the landscape's ambient light color from the sun and moon elevations, the cloud state
 * and thunderstorm lighting. updateResolvedColor, reached through recomputeColor or
 * setOverrideColor, samples the curves and keeps the sky color unless a brighter horizon color
 * wins. It then mixes the result toward a cloud ambient color by cloud cover, and flags
 * lightChanged on the context's delta only when the color differs. getAmbientColor caches its
 * result until resetCache or invalidateColor clears the flag; the context resets the cache before
 * recomputing on each moment change. isDark and its aliases compare the resolved brightness to
 * 0.5.
 */
package landscape4

import app.weather2.WeatherState
import color.ColorTransform
import color.ColorUtils
import color.ColorUtils2
import kotlin.math.min
import lighting.AmbientIntensityCurve
import lighting.HorizonLightCurve
import lighting.LandscapeColorCurve
import lighting.LightColorCurve

class AmbientLight(private val landscapeContext: LandscapeContext) {
    /**
     * True while cachedColor holds getAmbientColor's last result; resetCache and invalidateColor
     * clear it.
     */
    private var colorCached = false
    /**
     * -1 means no override; any other value replaces the horizon color that sunCurve gives.
     */
    private var overrideColor: Int = -1


    private val colorCurve: LandscapeColorCurve = LandscapeColorCurve()
    private val sunCurve: HorizonLightCurve = HorizonLightCurve()
    private val ambientCurve: AmbientIntensityCurve = AmbientIntensityCurve()
    private val skyCurve: LightColorCurve = LightColorCurve()

    private var horizonColor = 0xffffff
    private var skyColor = 0xffffff
    private var cachedColor = 0xffffff
    /**
     * Assigned in init from the moment model's weather; read for maxLight, clouds and cloud cover.
     */
    private val environment: WeatherState
    private val tintHsl = ColorTransform()

    private fun computeAmbientColor(): Int {
        // The sky brightness is capped by the weather's maxLight: sky brightness 0.8 with maxLight
        // 0.6 scales the fixed color by 0.6.
        var brightness = min(ColorUtils2.brightness(skyColor), environment.sky.maxLight)
        val color = ColorUtils2.scale(0xe8e8ff, brightness)
        return color
    }

    private fun updateResolvedColor() {
        val state = landscapeContext.getWeatherModel().sunMoonState
        val sunElevation = state.sun.elevation
        val value = skyCurve.valueAt(sunElevation.toFloat()) as Int
        // tintHsl is refilled with the sky color's HSL on every update.
        ColorUtils.toHsl(value, tintHsl)
        this.skyColor = value

        val moonElevation = state.moon.elevation
        val color = sunCurve.valueAt(moonElevation.toFloat()) as Int
        // The horizon color is sampled at the moon's elevation, not the sun's, unless an override
        // is set.
        this.horizonColor = if (overrideColor != -1) overrideColor else color
        var resolvedColor = this.skyColor
        // With a clear sky, the horizon light wins when it is brighter
        val weatherSky = environment.sky.clouds.value

        if (moonElevation > 0 && (weatherSky == "clear" || weatherSky == "fair")) {
            val skyBrightness = ColorUtils2.brightness(skyColor)
            val horizonBrightness = ColorUtils2.brightness(horizonColor)
            if (horizonBrightness > skyBrightness) resolvedColor = horizonColor
        }

        val cloudiness = environment.sky.cloudCover
        // With zero cloud cover the sky or horizon choice stands; otherwise the cloud ambient
        // color is mixed in with cloudCover as the weight.
        if (cloudiness != 0.0f) {
            val ambientColor = computeAmbientColor()
            resolvedColor =  ColorUtils2.mix(resolvedColor, ambientColor, cloudiness)
        }

        // Returning early on an equal color keeps lightChanged unset, so no delta dispatch is
        // scheduled for a no-op.
        if (this.resolvedColor == resolvedColor) return
        this.resolvedColor = resolvedColor
        landscapeContext.getOrCreateDelta().lightChanged = true
    }

    fun onDispose() {
    }

    /**
     * Starts white, so isDark is false until the first recompute.
     */
    private var resolvedColor = 0xffffff

    fun getResolvedBrightness(): Float = ColorUtils2.brightness(resolvedColor)

    fun getResolvedColor(): Int = resolvedColor

    fun getColor(): Int = resolvedColor

    fun getDaylightColor(): Int {
        // The base color depends on the thunderstorm and is multiplied by the possibly cached
        // ambient color before the cloud-cover mix.
        val baseColor = if(landscapeContext.getEnvironment().sky.thunderstorm.isHave()) 0xa3b9cc else 0xbcd5eb
        val landscapeSkyColor = baseColor
        val ambientColor = getAmbientColor()
        val lightenColor = ColorUtils2.multiply(landscapeSkyColor, ambientColor)
        val currentState = landscapeContext.getWeatherModel().sunMoonState
        val sunAltitude = currentState.sun.elevation
        val skyColor = colorCurve.valueAt(sunAltitude.toFloat()) as Int
        val cloudiness = environment.sky.cloudCover
        return ColorUtils2.mix(skyColor, lightenColor, cloudiness)
    }

    companion object AmbientLightCompanion

    fun getAmbientColor(): Int {
        if (colorCached) return cachedColor
        colorCached = true
        val state = landscapeContext.getWeatherModel().sunMoonState
        val sunElevation = state.sun.elevation
        val value = ambientCurve.valueAt(sunElevation.toFloat()) as Float
        // The curve's intensity is capped by maxLight before it scales white.
        var color = ColorUtils2.scale(0xffffff, min(value, environment.sky.maxLight))
        if (landscapeContext.getEnvironment().sky.thunderstorm.isHave() && landscapeContext.weatherEffects.isLit) {
            // A lit thunderstorm pulls the color toward white: lightLevel 0.3 gives alpha 0.8, and
            // 0.7 or more gives 1.
            val alpha = min(1.0f, landscapeContext.weatherEffects.lightLevel + 0.5f)
            color = ColorUtils2.interpolate(color, alpha, 0xffffff)
        }
        cachedColor = color
        return color
    }


    fun getSkyCurve(): LightColorCurve {
        return skyCurve
    }

    fun resetCache() {
        colorCached = false
    }

    init {
        environment = landscapeContext.momentModel.momentWeather
    }

    fun isDark(): Boolean {
        return ColorUtils2.brightness(resolvedColor) < 0.5f
    }

    // The landscapes' lamps ask under these names whether it is dark enough to switch them on.

    fun isOn(): Boolean = isDark()

    fun isLightOn(): Boolean = isDark()

    fun isNightTime(): Boolean = isDark()

    fun recomputeColor() = updateResolvedColor()

    /**
     * Clears the ambient cache and flags lightChanged without recomputing the resolved color.
     */
    fun invalidateColor() {
        colorCached = false
        landscapeContext.getOrCreateDelta().lightChanged = true
    }

    fun setOverrideColor(value: Int) {
        // An unchanged override skips the recompute.
        if (overrideColor == value) return
        overrideColor = value
        updateResolvedColor()
    }

    /** Fills the transform with the landscape's light at this distance. */
    fun applyLight(ct: FloatArray, distance: Float) = landscapeContext.applyLightTransform(ct, distance)
}
