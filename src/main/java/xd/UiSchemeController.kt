/*
 * Builds a map of UI colors and alphas from the landscape's sky, cloudiness, precipitation and sun
 * elevation, and hands it to the ControlValidator as its properties. attach registers a
 * landscape-change listener and a context listener, then applies the scheme at once. Later events
 * only resume a ThreadBoundJob whose callback runs applyScheme. Each fill writes into a
 * caller-given map, and all HSL work goes through one shared ColorTransform, so every color step
 * must finish before the next rgbToHsl overwrites it.
 */
package xd

import landscape4.UpdateDelta
import debug.DebugFlags
import util.Interpolation
import landscape2.LandscapeEvent
import landscape2.ScreenController
import app.button.ControlValidator
import rs.core.print
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.thread.ThreadBoundJob
import device.DeviceInfo
import color.ColorTransform
import color.ColorUtils
import color.ColorUtils2
import java.util.HashMap

class UiSchemeController(
    private val uiManager: ControlValidator,
    private val landscapeNest: ScreenController
) {
    /**
     * The one map handed to uiManager on every apply; it is refilled in place and never cleared,
     * so keys a branch does not write keep their earlier values.
     */
    private val activeScheme = HashMap<String, Any?>()
    /**
     * Scratch maps filled only when precipitation is nonzero: this one from the primary clouds,
     * nightScheme from the secondary clouds.
     */
    private val dayScheme = HashMap<String, Any?>()
    private val nightScheme = HashMap<String, Any?>()
    /**
     * HSL scratch shared by every fill; each rgbToHsl replaces its whole state.
     */
    private var colorHelper = ColorTransform()

    /**
     * Key source for the overcast branch of fillScheme.
     */
    private val defaultScheme = buildDefaultScheme()

    private val daylightDefaults = HashMap<String, Any?>().apply {
        put("color", 0xFFFFFF)
        put("alpha", 1f)
        put("minorColor", 0xFFFFFF)
        // Opaque-ish panels only on tablets without the translucent debug flag, otherwise 0.65.
        val alpha = if (DeviceInfo.isTablet && !DebugFlags.translucentUi) 0.9f else 0.65f
        put("backgroundAlpha", alpha)
        put("darkBackgroundAlpha", alpha)
        put("backgroundColor", 0x5E97C2)
        put("darkBackgroundColor", 0x6186A3)
        put("highlightColor", 0x6A9343)
    }

    private val nightDefaults = HashMap<String, Any?>().apply {
        put("color", 0xEEEEEE)
        // This 0.6 is also the lowest text alpha that the daylight and overcast branches fade
        // towards.
        put("alpha", 0.6f)
        put("minorColor", 0xEEEEEE)
        put("backgroundAlpha", 0.55f)
        put("backgroundColor", 0x202020)
        put("darkBackgroundAlpha", 0.55f)
        put("darkBackgroundColor", 0x0)
        put("highlightColor", 0x6A9343)
    }

    /**
     * Copies every key listed by ClockLayoutBuilder.schemeKeys(); checkNotNull throws if the
     * source lacks one, so each source map must hold all of them. Keys in dest that are not listed
     * stay untouched.
     */
    private fun copyRequiredKeys(source: HashMap<String, Any?>, dest: HashMap<String, Any?>) {
        for (key in ClockLayoutBuilder.schemeKeys()) {
            dest[key] = checkNotNull(source[key])
        }
    }

    /**
     * Mixes a into b by t for the background colors and alphas, where t is the precipitation value
     * from applyScheme. The keys that are not blended keep what copyRequiredKeys put into out
     * beforehand.
     */
    private fun blendSchemes(a: HashMap<String, Any?>, b: HashMap<String, Any?>, out: HashMap<String, Any?>, t: Float) {
        check(a["backgroundColor"] != null) { "missing a." + "backgroundColor" }
        check(b["backgroundColor"] != null) { "missing b." + "backgroundColor" }
        out["backgroundColor"] = ColorUtils2.blend(
            a["backgroundColor"] as Int,
            t,
            b["backgroundColor"] as Int
        )
        val aDark = a["darkBackgroundColor"] as Int
        val bDark = b["darkBackgroundColor"] as Int
        val blendDark = ColorUtils2.blend(aDark, t, bDark)
        out["darkBackgroundColor"] = blendDark

        val aAlpha = a["backgroundAlpha"] as Float
        val bAlpha = b["backgroundAlpha"] as Float
        out["backgroundAlpha"] = Interpolation.interpolate(t, 0f, 1f, aAlpha, bAlpha)
        out["darkBackgroundAlpha"] = Interpolation.interpolate(t, 0f, 1f, a["darkBackgroundAlpha"] as Float, b["darkBackgroundAlpha"] as Float)

        // Text colors are not blended, they switch at the middle of the transition.
        val value = checkNotNull(
            if (t.toDouble() < 0.5) a.get("color") else b.get("color")
        ) { "Required value was null." }
        // Example: t = 0.4 takes a's color, t = 0.5 already takes b's.
        out["color"] = value

        val value1 = checkNotNull(
            if (t.toDouble() < 0.5) a.get("minorColor") else b.get("minorColor")
        ) { "Required value was null." }
        out["minorColor"] = value1
    }

    /**
     * Listeners only resume this job, so the scheme is rebuilt in onValidate rather than inside
     * the event callback.
     */
    private val updateTask = ThreadBoundJob(::onValidate, "UiSchemeController")
    private val landscapeListener = { _: LandscapeEvent -> updateNow() }
    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val del = value.delta as UpdateDelta

            // A delta counts as minor when it changes no weather, time, location, light or day and
            // is not a full update.
            val minor = !del.all && !del.weatherChanged && !del.timeChanged && del.momentDelta?.locationDelta == null &&
                !del.lightChanged && !del.dayChanged
            if (minor) {
                val md = del.momentDelta
                // A change of the astro state alone does not affect the scheme.
                val astroOnly = md != null && !md.allChanged && !md.weatherChanged && !md.dayChanged && !md.momentChanged && md.astroChanged
                // Example: all flags false and a momentDelta with only astroChanged set returns
                // here; a minor delta whose momentDelta is null still falls through to updateNow.
                if (astroOnly) {
                    return
                }
            }
            updateNow()
        }
    }

    private fun updateNow() {
        updateTask.resume()
    }

    private fun onValidate() {
        applyScheme()
    }

    /**
     * Throws if the landscape has no info yet. Setting the properties and then calling
     * clearListeners on uiManager is done in the same order on both paths.
     */
    private fun applyScheme() {
        val info = landscapeNest.landscape.info
        check(info != null) { "Required value was null." }
        // A picture landscape that does not want a sky gets the fixed picture scheme instead of
        // one derived from the weather.
        if (info.manifest.type == "picture" && !info.defaultView.manifest.wantSky) {
            print("no sky photo")
            fillPictureScheme(activeScheme)
            uiManager.properties = activeScheme
            uiManager.clearListeners()
            return
        }

        val ws = landscapeNest.context.model.momentWeather
        val sky = ws.sky
        val clouds1 = sky.clouds
        val left = clouds1.value
        val clouds2 = sky.secondaryClouds
        val right = clouds2.value
        val precipitation = ws.getPrecipitation()

        // With no precipitation the primary cloudiness alone decides. Otherwise both cloud layers
        // are filled, and precipitation is the blend ratio between them.
        if (precipitation == 0f) {
            fillScheme(activeScheme, left)
        } else {
            fillScheme(dayScheme, left)
            fillScheme(nightScheme, right)
            // Copying first gives activeScheme every required key, some of which blendSchemes
            // never writes.
            copyRequiredKeys(dayScheme, activeScheme)
            blendSchemes(dayScheme, nightScheme, activeScheme, precipitation)
        }

        uiManager.properties = activeScheme
        uiManager.clearListeners()
    }

    /**
     * Picks one of three paths: overcast (from the sky color), daylight (sun at or above -7
     * degrees, with a mostlyCloudy sub-case) and night. Every path sets focusColor first.
     */
    private fun fillScheme(out: HashMap<String, Any?>, cloudiness: String?) {
        val sunElevation = landscapeNest.context.model.astroModel.sunMoonState.sun.elevation
        out["focusColor"] = if (sunElevation < -1.0) 0x1B3853 else 0x2B6794

        if (cloudiness == "overcast") {
            // Only the overcast branch reads the live sky color.
            val skyColor = landscapeNest.landscape.requireView().getSkyModel().getSkyColor()

            // The sky lightness drives the text alpha; the panels take a desaturated tint of the sky.
            ColorUtils.rgbToHsl(skyColor, colorHelper)
            val brightness1 = colorHelper.getLightness()
            val mixedColor = ColorUtils2.multiply(0xACC3D6, skyColor)
            ColorUtils.rgbToHsl(mixedColor, colorHelper)
            colorHelper.setSaturation(0.2f)
            // Panel lightness is 85% of the tinted color's, clamped to 0.25..0.45. Example: 0.6
            // gives 0.51 and clamps to 0.45, so the dark color gets 0.25; 0.2 gives 0.25, and the
            // dark color is raised from 0.05 to 0.15.
            var n = colorHelper.getLightness() * 0.85f
            if (n > 0.45f) n = 0.45f
            if (n < 0.25f) n = 0.25f
            colorHelper.setLightness(n)
            val mainColor = ColorUtils.hslToRgb(colorHelper)
            var m = n - 0.2f
            if (m < 0.15f) m = 0.15f
            colorHelper.setLightness(m)
            val darkColor = ColorUtils.hslToRgb(colorHelper)

            // Defaults go in first so the overrides below win.
            copyRequiredKeys(defaultScheme, out)

            out.put("backgroundColor", mainColor)
            out["darkBackgroundColor"] = darkColor
            out["backgroundAlpha"] = 0.5f
            out["darkBackgroundAlpha"] = 0.5f

            // Bright skies keep the default text alpha of 1. At or below 0.75 lightness the text
            // fades towards the night alpha, which it reaches at 0.3.
            if (brightness1 <= 0.75f) {
                val defaultAlpha = nightDefaults.get("alpha") as Float
                out["alpha"] = Interpolation.interpolate(brightness1, 0.75f, 0.3f, 1f, defaultAlpha)
            }
            return
        }

        val astro = landscapeNest.landscape.requireView().getSkyModel()

        val nightCloudiness = cloudiness
        if (sunElevation >= -7.0) {
            copyRequiredKeys(daylightDefaults, out)

            // Clear skies give 0.45 and partlyCloudy gives 0.8; anything else keeps the device
            // default of 0.9 or 0.65.
            var baseAlpha = daylightDefaults.get("backgroundAlpha") as Float
            if (nightCloudiness == "clear") {
                baseAlpha = 0.45f
            } else if (nightCloudiness == "partlyCloudy") {
                baseAlpha = 0.8f
            }

            // (10 / 100f) * 255 is 25.5, truncated to ratio 25.
            val alpha = (astro.getColorForRatio(((10 / 100.0f) * 255).toInt()))
            ColorUtils.rgbToHsl(alpha, colorHelper)

            // Towards the dusk the text fades and the panels get more transparent.
            if (sunElevation < 9.0) {
                // a2 runs from 0 at 9 degrees to 1 at -7 degrees. Example: at 1 degree a2 = 0.5,
                // so the text alpha is 1 - 0.4 * 0.5 = 0.8 and baseAlpha is scaled by 0.7.
                val a2 = ((sunElevation - 9.0) / -16.0).toFloat()
                val defaultAlpha1 = nightDefaults.get("alpha") as Float
                out.put("alpha", 1f - (1 - defaultAlpha1) * a2)
                baseAlpha *= 1 - a2 * 0.6f
            }
            out["backgroundAlpha"] = baseAlpha

            // mostlyCloudy replaces the panel alphas with its own curve (0.8 at 5 degrees down to
            // 0.6 at 2 degrees), so baseAlpha is dropped here. The text alpha from the dusk step
            // stays.
            if (nightCloudiness == "mostlyCloudy") {
                val elevation = sunElevation.toFloat()
                // Saturation goes from 0.4 at 10 degrees to 0.2 at 5 degrees.
                colorHelper.setSaturation(Interpolation.interpolate(elevation, 10f, 5f, 0.4f, 0.2f))
                val lightness = colorHelper.getLightness() * 0.8f
                colorHelper.setLightness(lightness)
                val mainColor = ColorUtils.hslToRgb(colorHelper)
                // Dark lightness is 0.1 below the main color, clamped to 0.15..0.5.
                var darkLightness = lightness - 0.1f
                if (darkLightness < 0.15f) darkLightness = 0.15f
                if (darkLightness > 0.5f) darkLightness = 0.5f
                colorHelper.setLightness(darkLightness)
                val darkColor = ColorUtils.hslToRgb(colorHelper)
                val cloudAlpha = Interpolation.interpolate(elevation, 5f, 2f, 0.8f, 0.6f)
                out["backgroundAlpha"] = cloudAlpha
                out["darkBackgroundAlpha"] = cloudAlpha
                out["backgroundColor"] = mainColor
                out["darkBackgroundColor"] = darkColor
                return
            }

            // Saturation is capped at 0.5 and the dark color is 0.15 lighter-less than the main
            // one. Both panel alphas get baseAlpha plus 0.1, e.g. 0.9 for partlyCloudy at midday.
            if (colorHelper.getSaturation() > 0.5f) {
                colorHelper.setSaturation(0.5f)
            }
            val brightness = colorHelper.getLightness()
            val mainColor = ColorUtils.hslToRgb(colorHelper)
            colorHelper.setLightness(brightness - 0.15f)
            val darkColor = ColorUtils.hslToRgb(colorHelper)
            val panelAlpha = baseAlpha + 0.1f
            out["backgroundAlpha"] = panelAlpha
            out["darkBackgroundAlpha"] = panelAlpha
            out["backgroundColor"] = mainColor
            out["darkBackgroundColor"] = darkColor
            return
        }

        val alphaK1 = if (sunElevation > -7.0) ((sunElevation - 0.0f) / -7.0f).toFloat() else 1.0f

        val scheme = out
        // Night keys come from nightDefaults; only the two background colors are recomputed below.
        copyRequiredKeys(nightDefaults, scheme)

        // The ratio-0 sky color, lifted by 0.27 lightness and capped at 0.6 saturation, gives the
        // panel color; the dark panel is 0.2 lower.
        ColorUtils.rgbToHsl(astro.getColorForRatio(0), colorHelper)
        val opacity = colorHelper.getLightness() + 0.27f
        colorHelper.setLightness(opacity)
        if (colorHelper.getSaturation() > 0.6f) {
            colorHelper.setSaturation(0.6f)
        }
        var opacity1 = ColorUtils.hslToRgb(colorHelper)
        colorHelper.setLightness(opacity - 0.2f)
        var insetPanelColor1 = ColorUtils.hslToRgb(colorHelper)

        if (sunElevation > -7.0) {
            val fillColorCurrent1 = ColorUtils2.blend(0x4C525A, alphaK1, opacity1)
            opacity1 = fillColorCurrent1
            val darkNightColorCurrent1 = ColorUtils2.blend(0x3D4044, alphaK1, insetPanelColor1)
            insetPanelColor1 = darkNightColorCurrent1
        }
        scheme.put("backgroundColor", opacity1)
        scheme.put("darkBackgroundColor", insetPanelColor1)
    }

    /**
     * Uses fixed base colors whose lightness moves toward 0.15 and 0.08 as the sun goes from 0 to
     * -7 degrees, while the text alpha goes from 0.9 to 0.5. It writes no minorColor or
     * highlightColor.
     */
    private fun fillPictureScheme(out: HashMap<String, Any?>) {
        val sun = landscapeNest.context.model.astroModel.sunMoonState.sun
        val elevation = sun.elevation

        val focusColor = if (elevation < -1.0) 0x1B3853 else 0x2B6794

        ColorUtils.rgbToHsl(0x4C5B6D, colorHelper)
        colorHelper.setLightness(Interpolation.interpolate(elevation.toFloat(), 0f, -7f, colorHelper.getLightness(), 0.15f))
        out["backgroundColor"] = ColorUtils.hslToRgb(colorHelper)

        ColorUtils.rgbToHsl(0x35404D, colorHelper)
        colorHelper.setLightness(Interpolation.interpolate(elevation.toFloat(), 0f, -7f, colorHelper.getLightness(), 0.08f))
        out["darkBackgroundColor"] = ColorUtils.hslToRgb(colorHelper)

        out["backgroundAlpha"] = 0.95f
        out["darkBackgroundAlpha"] = 0.95f

        out["color"] = 0xFFFFFF
        out["alpha"] = Interpolation.interpolate(elevation.toFloat(), 0f, -7f, 0.9f, 0.5f)

        out["focusColor"] = focusColor
    }

    fun detach() {
        landscapeNest.landscapeChange.unlisten(landscapeListener)
        landscapeNest.context.onChange.removeListener(contextListener)
    }

    /**
     * Registers both listeners, then applies once right away on the caller's thread.
     */
    fun attach() {
        landscapeNest.landscapeChange.listen(landscapeListener)
        landscapeNest.context.onChange.addListener(contextListener)
        applyScheme()
    }

    companion object {
        private fun buildDefaultScheme(): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            map["color"] = 0xFFFFFF
            map["alpha"] = 1f
            map["minorColor"] = 0xFFFFFF
            val alpha1 = if (DeviceInfo.isTablet && !DebugFlags.translucentUi) 0.8f else 0.6f
            map["backgroundAlpha"] = alpha1
            map["backgroundColor"] = 0xACB0B5
            map["darkBackgroundAlpha"] = alpha1
            map["darkBackgroundColor"] = 0x8C9096
            map["highlightColor"] = 0x6A9343
            return map
        }

        /**
         * Same keys as the default scheme, but with bluer panels and a fixed 0.6 alpha whatever
         * the device.
         */
        fun buildAlternateScheme(): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            map["color"] = 0xFFFFFF
            val alpha = 1f
            map["alpha"] = alpha
            map["minorColor"] = 0xFFFFFF
            val alpha1 = 0.6f
            map["backgroundAlpha"] = alpha1
            map["backgroundColor"] = 0x4D6981
            map["darkBackgroundAlpha"] = alpha1
            map["darkBackgroundColor"] = 0x555555
            map["highlightColor"] = 0x6A9343
            return map
        }
    }
}
