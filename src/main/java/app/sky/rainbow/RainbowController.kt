/*
 * Decides whether a rainbow shows in the sky, and how strongly. onValidate runs after invalidate
 * from model or stage changes. It gates the rainbow on the daytime check, effects, temperature, a
 * rain flag and a seeded per-location, per-hour draw, or on forceVisible. It creates the
 * RainbowArc lazily and places it through configureRainbow. setArcActive starts a tick listener
 * that moves fadeProgress toward 0 or 1. updateAppearance turns the fade, wind, cloud cover and
 * fog into the arc alpha. hasPrecipitation supplies the rain flag from current weather or from
 * forecast intervals between sunrise and sunset.
 */
package app.sky.rainbow

import app.location2.GeoIdUtils
import app.time.TimeUtils
import util.Interpolation
import landscape.YoStage
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import landscape.sky.Sky
import landscape.sky.SkyPart
import sky.SkyChanges
import kotlin.math.PI
import kotlin.math.acos
import kotlin.random.Random

class RainbowController(sky: Sky) : SkyPart(sky) {
    private var forceVisible = false
    /**
     * A NaN in any of these three fields means no override, so configureRainbow picks the value
     * itself.
     */
    private var heightFactorOverride = Float.NaN
    private var radiusOverride = Float.NaN
    private var xOffsetRatio = Float.NaN
    private var rainbowBox: RainbowArc? = null
    private lateinit var randomGenerator: Random
    private var yOffset = 0f
    private var heightScale = 1f
    /**
     * Target state for the fade; fadeProgress moves toward 1 while this is true and toward 0 while
     * it is false.
     */
    private var active = false
    private var fadeProgress = 0f
    /**
     * Keeps the tick listener from being added twice.
     */
    private var subscribed = false
    private var lastUpdateTime = 0L
    private var rainbowVisible = false

    // Fades the rainbow in or out and unsubscribes once the fade is complete
    private val tickListener: ObjectEventListener<Any?> =
        ObjectEventListener<Any?> {
            val deltaSeconds = landscapeContext.renderer.ticker.deltaMs
            var done = true
            if (active) {
                // Progress advances by deltaMs * 0.001 per tick, so a full fade spans about 1000
                // ms of ticks, for example 63 ticks of 16 ms.
                fadeProgress += deltaSeconds * 0.001f
                if (fadeProgress > 1f) {
                    fadeProgress = 1f
                } else {
                    done = false
                }
            } else {
                fadeProgress -= deltaSeconds * 0.001f
                if (fadeProgress < 0f) {
                    fadeProgress = 0f
                    // The arc is hidden only after it has fully faded out.
                    checkNotNull(rainbowBox).setVisible(false)
                } else {
                    done = false
                }
            }
            updateAppearance()
            if (done) {
                subscribed = false
                landscapeContext.renderer.ticker.onTick.remove(tickListener)
            }
        }

    private fun hasPrecipitation(): Boolean {
        val weatherContext = landscapeContext.location.weather
        val currentWeather = weatherContext.currentWeather
        // Current weather counts only when the moment is the current local time; otherwise only
        // the forecast is checked.
        if (landscapeContext.moment.isCurrentLocal) {
            if (currentWeather.isWeatherAvailable()) {
                val currentType = currentWeather.weatherData.sky.precipitation
                if (currentType.isRain()) return true
            }
        }
        val forecastWeather = weatherContext.forecast
        if (!forecastWeather.hasIntervals()) return false
        val solarData = landscapeContext.model.astroModel.sunTimes
        val sunRiseTime = solarData.sunrise
        val sunSetTime = solarData.sunset
        val landscapeContext = landscapeContext
        val moment = landscapeContext.moment

        // Sunrise and sunset hours on the moment's day are converted to UTC so they can be looked
        // up in the forecast.
        val sunRise = TimeUtils.atHour(moment.getDayStart(), sunRiseTime.toFloat())
        val sunSet = TimeUtils.atHour(moment.getDayStart(), sunSetTime.toFloat())
        val from = TimeUtils.toUtc(sunRise, moment.getTimeZone())
        val to = TimeUtils.toUtc(sunSet, moment.getTimeZone())
        val intervals = forecastWeather.getIntervals()
        var i = forecastWeather.getForecastIndex(from)
        // A sunrise that falls before the forecast starts scans from the first interval.
        if (i == -1) i = 0
        // The + 1 includes the interval that contains sunset. If sunset isn't found, n becomes 0
        // and the loop never runs.
        var n = forecastWeather.getForecastIndex(to) + 1
        while (i < n) {
            val period = intervals[i]
            if (period.data.sky.precipitation.isRain()) return true
            i++
        }
        return false
    }

    private fun configureRainbow(rainbow: RainbowArc) {
        // This uses the unseeded default Random, so the radius, 350 to 550, and the offset side
        // differ on each call.
        var radius = 350 + Random.nextFloat() * 200
        if (!radiusOverride.isNaN()) radius = radiusOverride
        val ratio = (Random.nextFloat() * 0.6).toFloat()
        // The horizontal ratio falls between -0.6 and 0.6 of the stage width.
        val defaultOffsetRatio = if (Random.nextFloat() < 0.5f) -ratio else ratio
        val xRatio = if (!xOffsetRatio.isNaN()) xOffsetRatio else defaultOffsetRatio
        val scaleFactor = if (!heightFactorOverride.isNaN()) heightFactorOverride else 0.2333855f
        val stageWidth = width
        rainbow.setRadius(radius.toFloat())
        val floatRadius = radius.toFloat()
        // The ends meet the line y = height. For radius 350, acos(151.917 / 350) ≈ 1.122, so
        // startAngle ≈ 0.449, and at angle -0.449 the arc point is 350 * sin(-0.449) ≈ -151.9,
        // which is -yOffset.
        val tangentAngle = acos((radius - 198.0829f) / floatRadius).toFloat()
        val startAngle = (PI / 2 - tangentAngle).toFloat()
        rainbow.setAngleRange(-PI.toFloat() + startAngle, -startAngle)
        rainbow.setWidth(120f)
        // For example, width 1000 and ratio 0.3 give x = 500 + 300 = 800.
        rainbow.setX(stageWidth / 2f + xRatio * stageWidth)
        yOffset = radius - 198.0829f + 0
        heightScale = scaleFactor
        updateAppearance()
    }

    private fun setArcActive(value: Boolean) {
        if (active == value) return
        active = value
        // Activation shows the arc at once, while deactivation leaves hiding to the fade-out.
        if (value) {
            checkNotNull(rainbowBox).setVisible(true)
        }
        // A listener that is already running just follows the new direction of active.
        if (subscribed) return
        subscribed = true
        landscapeContext.renderer.ticker.onTick.add(tickListener)
        updateAppearance()
    }

    private fun updateRainbowFlag() {
        rainbowVisible = hasPrecipitation()
    }

    private fun updateAppearance() {
        val rainbow = checkNotNull(rainbowBox)
        rainbow.setY((height + yOffset))
        val wind = landscapeContext.weather.wind
        val viewInfo = wind.speed
        val windSpeed = viewInfo.value

        val weather = landscapeContext.weather
        val wetGround = 1 - weather.sky.cloudCover
        val local = landscapeContext.fog
        var sunOpaque = 1 - local.getOpacity(1500f)
        // Wind speed from 5 to 10 maps onto a factor from 0 to 1. For example, fade 1, height
        // scale 0.2333855, wind 7.5 (0.5), cloud cover 0.2 (0.8) and no fog give an alpha of about
        // 0.093.
        val windFactor = Interpolation.map(windSpeed.toFloat(), 5f, 10f, 0f, 1f)
        rainbow.setAlpha(fadeProgress * heightScale * windFactor * wetGround * sunOpaque)
    }

    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyChanges
        // A change to colors alone still invalidates, but it leaves the rain flag as it is.
        if (!delta.all && delta.landscapeDelta == null && !delta.colorsChanged) return
        if (delta.all || delta.landscapeDelta != null) {
            val skyWeatherChange = delta.landscapeDelta
            // The precipitation flag is recomputed when the delta carries a full or weather
            // context change.
            if (skyWeatherChange != null && skyWeatherChange.allChanged || skyWeatherChange != null && skyWeatherChange.weather) {
                updateRainbowFlag()
            }
        }
        invalidate()
    }

    fun setForceVisible(value: Boolean) {
        forceVisible = value
    }

    fun setHeightFactorOverride(value: Float) {
        heightFactorOverride = value
    }

    fun setRadiusOverride(value: Float) {
        radiusOverride = value
    }

    fun setXOffsetRatio(value: Float) {
        xOffsetRatio = value
    }

    override fun doDispose() {
        if (subscribed) {
            subscribed = false
            landscapeContext.renderer.ticker.onTick.remove(tickListener)
        }
        super.doDispose()
    }

    override fun onOnStageChanged(isVisible: Boolean) {
        // Going off stage does nothing here; coming back on stage refreshes the rain flag before
        // revalidating.
        if (!isVisible) return
        updateRainbowFlag()
        invalidate()
    }

    override fun onValidate() {
        val skyModel = skyModel
        val landscapeContext = landscapeContext
        val moment = landscapeContext.moment
        val start = moment.getDayStart()
        var show = false
        // Because of precedence, forceVisible alone is enough to enter this branch. The sky
        // model's isNight() is true while the sun stands above -6 degrees (SunBox shows the sun
        // then), so this is the daytime check.
        if (skyModel.isNight() && isVisible && landscapeContext.isEffectsEnabled() || forceVisible) {
            val interval = landscapeContext.model.moment.localTime
            // Milliseconds divide into whole hours, for example 5,400,000 gives 1.
            val hoursFromMidnight = interval / 3600000L
            val locationId = checkNotNull(landscapeContext.location.resolvedId)
            val idLong = GeoIdUtils.parseNumericId(locationId)
            // A location id that is not numeric throws, because the seed needs a number.
            if (TimeUtils.isUndefined(idLong)) throw IllegalStateException("Unexpected locationId, not a long, id=$locationId")
            // The same location and hour always give the same draw
            randomGenerator = Random((idLong + hoursFromMidnight) * 1111151)
            val hourRandom = randomGenerator.nextFloat()
            val weatherContext = landscapeContext.weather
            val temperature = weatherContext.temperature.value
            // forceVisible alone again sets show. Otherwise, among all the conditions, a draw
            // below 0.1 lets about one hour in ten through for a given location.
            if (weatherContext.hasData && temperature >= 5 && temperature <= 25 && rainbowVisible && landscapeContext.isEffectsEnabled() && hourRandom < 0.1f || forceVisible) {
                show = true
            }
            var rainbow = rainbowBox
            // The arc is created the first time it is needed and is reused afterwards.
            if (show && rainbow == null) {
                name = "RainbowBox"
                val landscapeStage = YoStage.instance
                val rainbowTexture = landscapeStage.textureRepo.rainbowTextureTask.requireTexture()
                rainbow = RainbowArc(rainbowTexture)
                rainbowBox = rainbow
                addChild(rainbow)
            }
            if (rainbow == null) return
            setArcActive(show)
            // An arc that has already faded out is neither reconfigured nor restyled.
            if (!rainbow.isVisible) return
            val validTime = !TimeUtils.isUndefined(lastUpdateTime)
            // Placement is chosen when lastUpdateTime is undefined, or when a live moment reaches
            // a new day start. Moments that are not live keep the current placement.
            if (validTime && moment.isLive && lastUpdateTime != start || !validTime) {
                lastUpdateTime = start
                configureRainbow(rainbow)
            }
            updateAppearance()
            return
        }
        // Outside the daytime branch the arc is hidden immediately, with no fade.
        val rainbow = rainbowBox
        if (rainbow != null) {
            rainbow.setVisible(false)
            active = false
        }
    }

    companion object
}
