/*
 * Holds the sky's size, offset, scale and visibility, and derives the sky gradient colours, sun
 * and moon screen positions and glow radius from the landscape's astronomy state. Setters and
 * landscape change events record what changed in one pending SkyChanges object and resume a
 * thread-bound job. flushChanges then emits that object as a single DeltaEvent on eventDispatcher
 * and clears it. The gradient for the current sun elevation is cached until astronomy, weather or
 * light changes, and each rebuild blends in the SkyMistCover alpha gradient. Sun y comes from a
 * four-point elevation curve that is refilled on every call from the current height, scale and
 * horizon offset.
 */
package sky

import app.moment.MomentModel
import app.time.Calendar2
import app.time.TimeUtils
import debug.DebugFlags
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import graphics.math.Vec2
import interpolation.DataPoint
import interpolation.LinearInterpolator2
import app.tween.Property
import rs.core.analyticsAssert
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.thread.ThreadBoundJob
import color.AlphaColor
import color.ColorUtils2
import gradient.GradientControlPoint
import gradient.GradientUtils
import kotlin.math.max
import kotlin.math.min

class SkyModel(
    @JvmField var landscapeContext: LandscapeContext,
) {
    /**
     * When set, fillSunPosition copies this value instead of computing it from azimuth and
     * elevation.
     */
    @JvmField var cachedSunPosition: Vec2? = null
    /**
     * When set, fillMoonPosition copies this value instead of computing it.
     */
    @JvmField var cachedMoonPosition: Vec2? = null
    @JvmField var eventDispatcher = FunctionSignal()
    /**
     * Starts at -1 and is changed only by setSize.
     */
    private var width = -1f
    @get:JvmName("heightValue")
    @set:JvmName("setHeightValue")
    var height = -1f
        private set
    /**
     * NaN until set; setSizeOverride stores it without recording a pending change.
     */
    @get:JvmName("sizeOverrideValue")
    @set:JvmName("setSizeOverrideValue")
    var sizeOverride = Float.NaN
        private set
    private var visible = true
    @JvmField var enabled = true
    private var whiteAlpha = 1f
    private var whiteAlphaProperty = Property.create(this, WhiteAlphaProperty())
    @JvmField var location: MomentModel = landscapeContext.momentModel
    /**
     * NaN means the sun's path spans the full width; otherwise sunXForAzimuth centres a span of
     * this width.
     */
    private var sunXOverride = Float.NaN
    /**
     * Sun elevation at local noon, kept at 10 or more by updateSunPosition; it is the x of the
     * curve's top point.
     */
    private var sunVerticalAngleRange = 40f
    /**
     * x and y of all four points are overwritten by every sunYForElevation call.
     */
    private val elevationCurve = LinearInterpolator2(arrayOf(DataPoint(0f, 0f), DataPoint(0f, 0f), DataPoint(0f, 0f), DataPoint(0f, 0f)))
    private val gradientTable = SkyGradientSource()
    private val horizonCurve = HorizonCurve()
    private val intensityCurve = IntensityCurve()
    private val glowCurve = GlowCurve()
    private var offsetX = 0f
    private var offsetY = 0f
    @get:JvmName("scaleValue")
    @set:JvmName("setScaleValue")
    var scale = 1f
        private set
    /**
     * Null when nothing is waiting to be emitted; created by getPendingChanges and cleared by
     * flushChanges.
     */
    private var pendingChanges: SkyChanges? = null
    private var ready = true
    private var skyColor = 0xe0e0e0
    private var groundColor = 0x9DAAB2
    private var intensity = 1f
    @JvmField var glowRadiusOverride = Float.NaN

    private val tempColor = AlphaColor()

    /**
     * Gradient for the current sun elevation with mist already blended in; set to null so that
     * getGradient rebuilds it.
     */
    private var gradientCache: ArrayList<GradientControlPoint>? = null

    private val landscapeListener =
        object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                onDelta(value as DeltaEvent)
            }

            private fun onDelta(e: DeltaEvent) {
                val d = e.delta as UpdateDelta
                // Every delta is stored in the pending changes, so it is passed on to sky
                // listeners even when no branch below matches.
                val m = getPendingChanges()
                m.landscapeDelta = d
                val landscapeChanges = d.momentDelta
                // Whole or astronomy changes can move the sun elevation, so the cached gradient is
                // dropped.
                if (d.allChanged || landscapeChanges != null && landscapeChanges.astroChanged) {
                    gradientCache = null
                }
                // Weather or light changes also flag colours as changed, so listeners redraw.
                if (d.weatherChanged || d.lightChanged) {
                    m.colorsChanged = true
                    gradientCache = null
                }
                val locationChanges = landscapeChanges?.locationDelta
                // Day or location switches change the noon elevation, so the vertical angle range
                // is recomputed.
                if (d.allChanged ||
                    landscapeChanges?.allChanged == true ||
                    d.dayChanged ||
                    locationChanges?.allChanged == true ||
                    locationChanges?.switched == true) {
                    updateSunPosition()
                }
            }
        }

    /**
     * Runs flushChanges; getPendingChanges resumes this job and validate schedules it.
     */
    private val validator = ThreadBoundJob({ flushChanges() }, "SkyModel.validate()")

    /**
     * Elevation span in degrees used by elevationToY and by the moon's compressElevation.
     */
    private val elevationRange = 20f

    /**
     * Built with this model; its init reads landscapeContext, which the constructor has already
     * set, and registers its own listener.
     */
    private val mistCover = SkyMistCover(this)

    init {
        // Computes the noon range before listening, so the first sun position uses today's value.
        updateSunPosition()
        landscapeContext.changeEvents.addListenerNow(landscapeListener)
    }

    fun getSunElevation(): Float {
        return location.astroModel.sunMoonState.sun.elevation.toFloat()
    }

    private fun getHorizonOffset(elevation: Float): Float {
        // The curve's factor is scaled by 66, the same step the elevation curve uses between 0 and
        // 8 degrees.
        return (horizonCurve.valueAt(elevation) as Float) * 66f
    }

    /**
     * The sun's radius at its current elevation, see [getSunHorizonOffset].
     */
    fun getHorizonOffset(): Float = getSunHorizonOffset()

    fun getSunHorizonOffset(): Float {
        return getHorizonOffset(getSunElevation())
    }

    private fun sunXForAzimuth(azimuth: Float): Float {
        val result: Float
        if (width.isNaN()) {
            severe("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val info = location.location.getLocationInfo()
        if (info == null) {
            severe("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        val southernHemisphere = info.getEarthPosition().latitude > 0
        // When the flag is false, the azimuth is turned by 180 degrees; for example, 90 becomes
        // 270 and gives u 0.75.
        val x = if (!southernHemisphere) (azimuth + 180) % 360 else azimuth
        val u = x / 360f
        var w0 = width
        val overridden = sunXOverride.isNaN().not()
        if (overridden) {
            w0 = sunXOverride
        }
        // Centres a narrowed span: with width 1000 and override 600, xi is 200, so u 0.5 gives x
        // 500.
        val xi = (width - w0) / 2
        result = w0 * u + xi
        return result
    }

    fun elevationToY(elevation: Double): Float {
        val y: Float
        val offset = 33f
        val horizonOffset = landscapeContext.horizonOffset
        // Usable height is never less than 132; with height 800, horizonOffset 200 and scale 2, it
        // is 667, so elevation 10 gives y 466.5.
        val availableHeight = max(132f, height - (horizonOffset / scale + offset)).toDouble()
        y = height - (elevation / elevationRange * availableHeight).toFloat()
        return y
    }

    private fun updateSunPosition() {
        val landscapeContext = landscapeContext
        val main = landscapeContext.getLocation()
        val sunPosition = main.sunMoonStateComputer
        val timeInMillis = location.moment
        val startOfDay = timeInMillis.getDayStart()
        val calendar = Calendar2.create()
        calendar.setTimeInMillis(startOfDay)
        // hour of day
        calendar.setField(11, 12)
        // Local noon of the current day in UTC, so the computed elevation is the sun's elevation
        // at noon.
        val startOfDay2 = TimeUtils.toUtc(calendar.timeInMillis, timeInMillis.getTimeZone())
        sunPosition.setTime(startOfDay2)
        // Without location info, the previous range is kept.
        val info = main.getLocationInfo() ?: return
        val noonPosition = sunPosition.compute(info.getEarthPosition())
        setSunVerticalAngleRange(noonPosition.elevation.toFloat())
        // Noon elevations from 1 to 10 are raised to 10; lower ones are rejected by the setter and
        // leave the previous value.
        if (sunVerticalAngleRange < 10f) {
            setSunVerticalAngleRange(10f)
        }
    }

    private fun setSunVerticalAngleRange(angle: Float) {
        // Values outside 1..90 are logged and ignored.
        if (angle < 1f || angle > 90f) {
            severe("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=$angle")
            return
        }
        sunVerticalAngleRange = angle
    }

    fun getPendingChanges(): SkyChanges {
        var m = pendingChanges
        if (m == null) {
            m = SkyChanges()
            pendingChanges = m
        }
        // The validator is resumed on every call, not only when the object is first created.
        validator.resume()
        return m
    }

    private fun flushChanges() {
        val m = pendingChanges
        if (m == null) { return }
        val e = DeltaEvent(Event.CHANGE, m)
        // Cleared before emitting, so changes recorded by listeners during emit go into a new
        // SkyChanges.
        pendingChanges = null
        eventDispatcher.emit(e)
    }

    fun getWidth(): Float {
        return width
    }

    fun getHeight(): Float {
        return height
    }

    fun getOffsetX(): Float {
        return offsetX
    }

    fun getOffsetY(): Float {
        return offsetY
    }

    fun getScale(): Float {
        return scale
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun markStale() {
        val m = getPendingChanges()
        m.colorsChanged = true
    }

    fun isReady(): Boolean {
        return ready
    }

    fun setOffset(
        x: Float,
        y: Float
    ) {
        // Exact float equality skips no-op updates, so no change is recorded.
        if (offsetX == x && offsetY == y) {
            return
        }
        offsetX = x
        offsetY = y
        val m = getPendingChanges()
        m.setOffsetChanged(true)
    }

    fun setScale(value: Float) {
        if (scale == value) {
            return
        }
        scale = value
        getPendingChanges().sizeChanged = true
    }

    fun setVisible(value: Boolean) {
        if (visible == value) {
            return
        }
        visible = value
        getPendingChanges().visibilityChanged = true
    }

    fun setSize(
        w: Float,
        h: Float
    ) {
        // NaN or non-positive widths are always rejected; bad heights are rejected only when
        // DebugFlags.isDebug is set.
        if (w.isNaN() || w <= 0f) {
            analyticsAssert("SkyModel.setSize(), unexpected width", "width=$w")
            return
        }
        if ((h.isNaN() || h <= 0f) && DebugFlags.isDebug) {
            analyticsAssert("SkyModel.setSize(), unexpected height", "height=$h")
            return
        }
        if (width == w && height == h) {
            return
        }
        width = w
        height = h
        getPendingChanges().sizeChanged = true
        // A new height changes the altitude-to-ratio mapping, so the mist gradient is refilled and
        // colours are flagged as changed.
        mistCover.invalidate()
    }

    /**
     * The height the sky is drawn down to, below its gradient (see [sizeOverride]).
     */
    fun setMaskHeight(value: Float) = setSizeOverride(value)

    /**
     * The width the sun's path spans, centered in the sky.
     */
    fun setExtent(value: Float) = setSunXOverride(value)

    fun setOrigin(x: Float, y: Float) = setOffset(x, y)

    /**
     * The sky's scale taken from the screen density.
     */
    fun setDpiScale(value: Float) = setScale(value)

    /**
     * The sky's scale taken from the screen's size (see LandscapeView.onStarted).
     */
    fun setScreenScale(value: Float) = setScale(value)

    /**
     * Records no pending change; the value takes effect on the next sun position computation.
     */
    fun setSunXOverride(x: Float) {
        if (sunXOverride == x) { return }
        sunXOverride = x
    }

    fun getSizeOverride(): Float {
        return sizeOverride
    }

    fun setSizeOverride(value: Float) {
        sizeOverride = value
    }

    /**
     * A change in white alpha is reported as a visibility change, not a colour change.
     */
    fun setWhiteAlpha(value: Float) {
        if (whiteAlpha == value) { return }
        whiteAlpha = value
        val m = getPendingChanges()
        m.visibilityChanged = true
    }

    fun getWhiteAlpha(): Float {
        return whiteAlpha
    }

    fun getWhiteAlphaProperty(): Property {
        return whiteAlphaProperty
    }

    fun validate() {
        validator.schedule()
    }

    fun getSunColor(): Int {
        // Passes the sun's pixel y to getColorAtRatio, which divides it by height.
        return getColorAtRatio(sunYForElevation(getSunElevation().toDouble()))
    }

    fun dispose() {
        landscapeContext.changeEvents.unsubscribe(landscapeListener)
        mistCover.dispose()
        if (whiteAlphaProperty.isRunning()) {
            whiteAlphaProperty.cancel()
        }
    }

    fun getColorForRatio(ratio: Int): Int {
        // Only integer ratios from 0 to 255 are accepted; anything else throws.
        if (ratio < 0 || ratio > 255) {
            throw RuntimeException("ratio is out of range, ratio=$ratio")
        }
        val gradient = getGradient()
        val n = gradient.size
        var v0: GradientControlPoint? = null
        for (i in 0..n - 1) {
            val v1 = gradient[i]
            // Takes the first point at or after ratio and mixes it with the one before; with
            // points at 0 and 100, ratio 25 gives t 0.25. Before the first point its colour is
            // returned, and past the last point -1.
            if (ratio <= v1.ratio) {
                if (v0 == null) {
                    return v1.color
                }
                var t = ratio - v0.ratio
                t = t / (v1.ratio - v0.ratio)
                return ColorUtils2.mix(v0.color, v1.color, t)
            }
            v0 = v1
        }
        return -1
    }

    fun getLightLevel(): Float {
        return lightLevel
    }

    private var lightLevel = 0f

    fun getColorAtRatio(ratio: Float): Int {
        if (height == 0f) {
            return 0xFFFFFF
        }
        // Position relative to height, clamped to 0..1 and then scaled to 0..255; y 150 of height
        // 600 gives 63.75.
        var u = ratio / height
        u = if (u < 0f) {
            0f
        } else if (u > 1f) {
            1f
        } else {
            u
        }
        u *= 255f
        val gradient = getGradient()
        val gradientColor = u
        // tempColor is shared with getGradient, so the returned colour is read at once.
        val color = GradientUtils.getLinearAlphaColor(gradient, gradientColor, tempColor)
        if (color == null) {
            severe("alphaColor is null")
            return 0xFFFFFF
        }
        return color.color
    }

    /**
     * The sky gradient's colour and alpha at height y (0 at the top), into out.
     */
    fun getColor(y: Float, out: AlphaColor): AlphaColor {
        val u = if (height <= 0f) 0f else (y / height).coerceIn(0f, 1f) * 255f
        return GradientUtils.getLinearAlphaColor(getGradient(), u, out) ?: out
    }

    fun getIntensity(): Float {
        return intensity
    }

    fun getSunColorAtElevation(): Int {
        val elevation = getSunElevation()
        val color = intensityCurve.valueAt(elevation) as Int
        return color
    }

    fun getGradient(): ArrayList<GradientControlPoint> {
        val cache = gradientCache
        // Both the cached path and the rebuild path require the renderer's thread.
        landscapeContext.renderer.threadController.checkThread()
        if (cache != null) {
            return cache
        }
        landscapeContext.renderer.threadController.checkThread()
        val sunElevation = location.astroModel.sunMoonState.sun.elevation.toDouble()
        // The list returned for this elevation is cached, and its points' colours are blended in
        // place below.
        val gradient = gradientTable.gradientAt(sunElevation.toFloat()) as ArrayList<GradientControlPoint>
        gradientCache = gradient
        val alphaGradientPoints = mistCover.ensureAlphaGradient()
        if (alphaGradientPoints != null) {
            // Each point takes the mist colour and alpha at its own ratio; this runs once per
            // rebuild, because cache hits return earlier.
            for (point in gradient) {
                GradientUtils.getLinearAlphaColor(
                    alphaGradientPoints,
                    point.ratio,
                    tempColor)
                val color = point.color
                point.color = ColorUtils2.blend(color, tempColor.alpha, tempColor.color)
            }
        }
        return gradient
    }

    fun getGroundColor(): Int {
            return groundColor
    }

    fun getSkyColor(): Int {
        return skyColor
    }

    fun getGlowRadius(): Float {
        return if (!glowRadiusOverride.isNaN()) {
            glowRadiusOverride
        } else {
            // elevation is already compressed
            val e = getMoonElevation().toDouble()
            (glowCurve.valueAt(e.toFloat()) as Float) * 64f
        }
    }

    fun getMistCover(): SkyMistCover {
        return mistCover
    }

    fun getMoonElevation(): Float {
        // With the 20-degree range, moon elevations above 15 are squeezed into 15..20.
        return compressElevation(location.astroModel.sunMoonState.moon.elevation, elevationRange).toFloat()
    }

    // elevations above 3/4 of the space are squeezed into its last quarter
    private fun compressElevation(elevation: Double, space: Float): Double {
        val maxElevation = 90.0
        val e = if (elevation > maxElevation) {
            severe("elevation > 90, value=$elevation")
            maxElevation
        } else {
            elevation
        }
        val i = space * 3 / 4f
        val j = space * 1 / 4f
        val result =
            if (e > i) {
                // For space 20, maps 15..90 linearly onto 15..20: 52.5 gives 17.5, and 90 gives
                // 20.
                i + j * (e - i) / (90f - i)
            } else {
                e
            }
        return result
    }

    private fun azimuthOffset(azimuth: Double): Float {
        // there's 360 degree span covering the whole width
        val southernHemisphere = location.location.getLocationInfo()?.let {
            it.getEarthPosition().latitude > 0
        } ?: throw IllegalStateException("Required value was null.")
        // Always spans the full width; with width 720, the false branch turns azimuth 0 into x
        // 360.
        val x1 = if (southernHemisphere) width * azimuth / 360 else width * ((azimuth + 180) % 360) / 360
        return x1.toFloat()
    }

    fun fillScaledPosition(out: Vec2): Vec2 {
        fillMoonPosition(out)
        // Scales the moon position, including a copy taken from cachedMoonPosition.
        out.getValues()[0] *= scale
        out.getValues()[1] *= scale
        return out
    }

    fun fillSunPositionScaled(out: Vec2): Vec2 {
        fillSunPosition(out)
        out.getValues()[0] *= scale
        out.getValues()[1] *= scale
        return out
    }

    fun fillMoonPosition(out: Vec2): Vec2 {
        val cached = cachedMoonPosition
        if (cached != null) {
            out.getValues()[0] = cached.getValues()[0]
            out.getValues()[1] = cached.getValues()[1]
            return out
        }
        val azimuth = location.astroModel.sunMoonState.moon.azimuth.toDouble()
        val e = getMoonElevation()
        val x = azimuthOffset(azimuth)
        out.getValues()[0] = x
        // Unlike the sun, the moon uses the compressed elevation and the linear elevationToY
        // mapping.
        out.getValues()[1] = elevationToY(e.toDouble())
        return out
    }

    fun fillSunPosition(out: Vec2): Vec2 {
        val cached = cachedSunPosition
        if (cached != null) {
            out.getValues()[0] = cached.getValues()[0]
            out.getValues()[1] = cached.getValues()[1]
            return out
        }
        val position = location.astroModel.sunMoonState
        val azimuth = position.sun.azimuth.toDouble()
        val elevation = getSunElevation().toDouble()
        out.getValues()[0] = sunXForAzimuth(azimuth.toFloat())
        out.getValues()[1] = sunYForElevation(elevation)
        return out
    }

    // maps the elevation to y along a curve through the horizon, 8 degrees and the highest elevation
    private fun sunYForElevation(elevation: Double): Float {
        // Highest y is the horizon offset in sky units, but always at least 132 above the bottom.
        val top = min(landscapeContext.horizonOffset / scale, height - 132f)
        val e = -0.8333333f
        // Anchor below the horizon: height plus half the horizon offset at e.
        val bottom2 = height + getHorizonOffset(e) / 2f
        val maxElevation = sunVerticalAngleRange
        elevationCurve.xVector[0] = e
        elevationCurve.yVector[0] = bottom2
        elevationCurve.xVector[1] = 0f
        elevationCurve.yVector[1] = height
        elevationCurve.xVector[2] = 8f
        elevationCurve.yVector[2] = height - 66f
        elevationCurve.xVector[3] = maxElevation
        elevationCurve.yVector[3] = top
        // Below e, y keeps growing from bottom2 at the slope of the whole bottom2-to-top span.
        if (elevation < e) {
            // below the horizon the line continues linearly
            return (bottom2 - (elevation - e) * (bottom2 - top) / (maxElevation - e)).toFloat()
        }
        // Between the anchors the interpolator gives y; with height 600, 8 degrees maps to 534.
        return elevationCurve.valueAt(elevation.toFloat()) as Float
    }

    /**
     * Stars are hidden behind an overcast sky.
     */
    fun hidesStars(): Boolean = landscapeContext.getEnvironment().sky.isOvercast

    fun isPolarDay(): Boolean {
        return location.momentWeather.sky.cloudCover == 1f
    }

    fun isNight(): Boolean {
        return if (isPolarDay()) {
            false
        } else {
            getSunElevation() >= -6f
        }
    }

    companion object {
        fun exponentialDensity(
            f: Float,
        ): Float {
            // f 0 gives about 0.0373, and f 1 gives exp(3.0894) * 0.045529, which is about 1.0;
            // larger f is clamped to 1.
            val dx0 = 0.2
            val maxLogDensity = 3.2894
            val maxFogDensity = 0.045529f
            val density =
                kotlin.math.exp(
                    maxLogDensity * f - dx0,
                )
            val fogDensity =
                min(
                    1f,
                    max(0f, maxFogDensity * density.toFloat()),
                )
            return fogDensity
        }
    }
}
