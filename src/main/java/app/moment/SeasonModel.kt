/*
 * Works out per-day facts for the moment's local day: the date and weekday, a season id, the
 * forecast temperature range, the sun and moon twilight ranges, and the moon phase. Each value is
 * computed lazily and cached. reloadState clears the caches and runs once per invalidation through
 * ensureState, which MomentModel.validate calls. While enabled, location events and the
 * DayChangeMonitor call invalidate, which sets dayChanged in the model's delta. changeEvent fires
 * only when reloadState finds a new day start.
 */
package app.moment

import app.astro.TwilightRange
import app.location2.Location3
import app.analytics.Logger
import ek.MeasureData
import app.time2.NameHashes
import app.time.DayChangeMonitor
import app.time.Moment
import app.time.TimeUtils
import app.time.TimeValue
import app.weather.MinMaxTracker
import app.weather2.WeatherPeriod
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe

class SeasonModel(private val momentModel: MomentModel) {
    var changeEvent = FunctionSignal()

    /** The day-change signal under the name the badges listen on. */
    val onChange: FunctionSignal
        get() = changeEvent
    private var temperatureRange: MinMaxTracker? = null
    private var rangeValid = false
    private var seasonCache: String? = null
    private var dayTicker: DayChangeMonitor? = null
    private var sunRiseSet: TwilightRange? = null
    private var humanDarkRiseSet: TwilightRange? = null
    private var moonRiseSet: TwilightRange? = null
    /**
     * NaN marks the moon as not yet computed for the current date; reloadState sets it to NaN and
     * isMoonUp recomputes it on demand.
     */
    private var moonAngle: Double = 0.0
    private var moonUp = false
    /**
     * Local day start in milliseconds; it is 0 until setEnabled first runs and again after
     * dispose.
     */
    private var date: Long = 0L
    private var weekday = 0
    private var disposed = false
    private var computed = false
    private var enabled = false
    private var seasonOverride: String? = null

    private fun updateMoon() {
        val info = this.momentModel.location.getInfo() ?: return
        // The moon is evaluated once, at the stored day start converted to UTC, so one phase and
        // grows flag stand for the whole day.
        val utcAt = TimeUtils.toUtc(TimeUtils.startOfDay(this.date), info.getTimeZone())
        val moonState = this.momentModel.location.sunMoonStateComputer
        moonState.setTime(utcAt)
        // Uses the location's sunMoonStateComputer, whose time is left set to this instant.
        val result = moonState.apply { compute(info.getEarthPosition()) }.state
        this.moonAngle = result.phase
        this.moonUp = result.grows
    }

    private fun reloadState() {
        // Every cached per-day value is dropped first, even when location info is missing and the
        // rest is skipped.
        this.rangeValid = false
        this.seasonCache = null
        this.sunRiseSet = null
        this.humanDarkRiseSet = null
        this.moonRiseSet = null
        this.moonAngle = Double.NaN
        if (this.momentModel.location.getInfo() == null) return
        val start = this.momentModel.moment.getDayStart()
        var modified = false
        // The date is replaced only when the day differs, so a later time on the same day keeps
        // the earlier value; changeEvent is dispatched with null only on a real day change.
        if (TimeUtils.daysBetween(this.date, start) != 0L) {
            this.date = start
            modified = true
        }
        // An undefined day start leaves the weekday as it was and is logged together with the
        // moment's text.
        if (!TimeUtils.isUndefined(start)) {
            weekday = TimeUtils.getWeekday(start)
        } else {
            Logger.putString("moment", "${this.momentModel.moment}")
            Logger.recordException(IllegalStateException("moment.date is NaN"))
        }
        if (!modified) return
        this.changeEvent.dispatch(null)
    }

    /**
     * Returns NaN unless current weather is available and date is today. A non-NaN result is the
     * current snow level.
     */
    private fun findCurrentTemperature(date: Long): Float {
        val currentGmt = TimeUtils.getTimeWithOffset(this.momentModel.location.requireInfo().getTimeZone())
        val weatherState = this.momentModel.location.weather.current
        if (!weatherState.isWeatherAvailable() || TimeUtils.startOfDay(currentGmt) != TimeUtils.startOfDay(date)) {
            return Float.NaN
        }
        return weatherState.weatherData.sky.precipitation.snow.level
    }

    /**
     * Interpolates linearly from the start of current to the start of the following period; the
     * last period returns its own temperature. Example: period starts at 0 h and 3 h with
     * temperatures 3 and 6, and gmt at 1 h, give fraction 1/3 and 4. A gmt outside the period is
     * logged and clamped to the nearer end.
     */
    private fun findForecastTemperatureAt(gmt: Long, current: WeatherPeriod?): Float {
        if (current == null) {
            return Float.NaN
        }
        val next = current.next
        if (next == null) {
            return current.getData().temperature.getValue()
        }
        val gmtStart = current.getStart()
        var fraction = (gmt - gmtStart).toFloat() / (next.getStart() - gmtStart)
        if (fraction < 0.0f) {
            Logger.recordException(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
            fraction = 0.0f
        } else if (fraction > 1.0f) {
            Logger.recordException(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
            fraction = 1.0f
        }
        return lerp(current.getData().temperature, next.getData().temperature, fraction)
    }

    /**
     * Checks run in order. No info gives the default id, a manual location season wins, and an
     * empty season map is logged and gives "summer". Otherwise the map's season for the date is
     * adjusted: a findCurrentTemperature value above 0 forces "winter"; a mapped winter with that
     * value exactly 0, or a forecast max of at least 5, moves to the neighbouring season, and a
     * winter neighbour becomes "naked". Last, "winter" applies when the max is at most -2, or the
     * min is below -5 with snow. A NaN value fails every comparison. Example: mapped "spring" with
     * max -3 gives "winter".
     */
    private fun findSeasonId(date: Long): String {
        val location = this.momentModel.location
        val temperatureRange = getTemperatureRange()
        val info = location.getInfo() ?: return defaultSeasonId
        val manual = info.getSeasonId()
        if (manual != null) return manual
        val seasons = info.getSeasonMap() ?: throw IllegalStateException("Required value was null.".toString())
        val items = seasons.seasons
        if (items.size == 0) {
            severe(RuntimeException("seq.size()=0, seasonMap=$seasons"))
            return "summer"
        }
        val index = seasons.getSeasonIndex(date)
        var seasonId = items[index].seasonId
        val current = findCurrentTemperature(date)
        if (current > 0.0f) return "winter"
        if ("winter" == seasonId
            && (current == 0.0f || (temperatureRange != null && (temperatureRange.max ?: throw IllegalStateException("Required value was null.".toString())).number >= 5.0f))
        ) {
            val neighbor = seasons.pickNeighborSeason(index, date) ?: throw IllegalStateException("Required value was null.".toString())
            return if ("winter" == neighbor.seasonId) "naked" else neighbor.seasonId
        }
        return if (temperatureRange != null
            && ((temperatureRange.max ?: throw IllegalStateException("Required value was null.".toString())).number <= -2.0f
                    || ((temperatureRange.min ?: throw IllegalStateException("Required value was null.".toString())).number < -5.0f && hasPrecipitation()))
        ) {
            "winter"
        } else {
            seasonId
        }
    }

    /**
     * Returns true when today's current conditions show snow or snow with rain, or when any
     * forecast interval does, from the one holding the day's start up to but not including the one
     * holding start + 24 h. If either end falls outside the forecast, the forecast part gives
     * false.
     */
    private fun hasPrecipitation(): Boolean {
        val info = this.momentModel.location.requireInfo().getTimeZone()
        val forecast = this.momentModel.location.weather.forecast
        if (TimeUtils.daysBetween(TimeUtils.getTimeWithOffset(info), this.date) == 0L) {
            val weatherState = this.momentModel.location.weather.current
            if (weatherState.isWeatherAvailable()) {
                val condition = weatherState.weatherData.sky.precipitation
                if (condition.isSnow() || condition.isSnowAndRain()) return true
            }
        }
        val startGmt = TimeUtils.toUtc(this.date, info)
        val indexStart = forecast.getForecastIndex(startGmt)
        val indexEnd = forecast.getForecastIndex(startGmt + 86400000L)
        if (indexStart == -1 || indexEnd == -1) return false
        val intervals = forecast.getIntervals()
        for (index in indexStart until indexEnd) {
            val condition = intervals[index].getData().sky.precipitation
            if (condition.isSnow() || condition.isSnowAndRain()) return true
        }
        return false
    }

    /**
     * For today the range starts at the forecast interval after the one holding now, which leaves
     * past hours out; for other days it starts at local midnight. It ends at 23.983334 h, i.e.
     * 23:59 local. The current observed temperature is then merged in when its local day matches,
     * and it stands alone if the forecast gave nothing.
     */
    private fun findForecastTemperatureRange(date: Long): MinMaxTracker? {
        // A date of 0 counts as undefined and throws.
        if (date == 0L) throw IllegalStateException("date is NaN".toString())
        val info = this.momentModel.location.getInfo()
        if (info == null) {
            severe("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=${this.momentModel.location.id}")
            return null
        }
        val timeZone = info.getTimeZone()
        val currentGmt = TimeUtils.nowGmt()
        val forecast = this.momentModel.location.weather.forecast
        var intervals = forecast.getIntervals()
        val startGmt = if (TimeUtils.daysBetween(TimeUtils.getTimeWithOffset(timeZone), date) == 0L && !intervals.isEmpty()) {
            val indexStart = forecast.getForecastIndex(currentGmt) + 1
            if (indexStart >= intervals.size) {
                severe("indexStart is out of bounds, indexStart=${indexStart}, forecastIntervals.size()=${intervals.size}, gmtNow=${currentGmt}")
                return null
            }
            intervals[indexStart].getStart()
        } else {
            TimeUtils.toUtc(TimeUtils.withHour(date, 0.0f), timeZone)
        }
        var range: MinMaxTracker? = null
        val after = TimeUtils.withHour(date, 23.983334f)
        // The time zone value is used as an hour offset to bring startGmt to local time, and the
        // forecast part is taken only when that local start is not past the day's end; with +2,
        // 7,200,000 ms is added.
        if ((3600000L * timeZone).toLong() + startGmt <= date + 86400000L) {
            val tracker = findTemperatureRange(startGmt, TimeUtils.toUtc(after, timeZone))
            tracker?.convertValues(timeZone)
            range = tracker
        }
        val weatherState = this.momentModel.location.weather.current
        if (weatherState.isWeatherAvailable()) {
            val weatherData = weatherState.weatherData
            val displayGmt = weatherData.updateTime.gmt
            if (TimeUtils.isUndefined(displayGmt)) throw IllegalStateException("currentWeatherGmt is NaN".toString())
            val displayLocal = TimeUtils.gmtToLocal(displayGmt, timeZone)
            if (TimeUtils.daysBetween(displayLocal, date) == 0L) {
                val temperature = weatherData.temperature.getValue()
                if (range == null) {
                    val value = TimeValue(displayLocal, temperature)
                    range = MinMaxTracker(value, value)
                } else {
                    range.addSample(displayLocal, temperature)
                }
            }
        }
        return range
    }

    /**
     * Either end being NaN gives NaN, not a partial value.
     */
    private fun lerp(value1: MeasureData, value2: MeasureData, fraction: Float): Float {
        val left = value1.getValue()
        val right = value2.getValue()
        if (left.isNaN() || right.isNaN()) {
            return Float.NaN
        }
        return left + (fraction * (right - left))
    }

    fun dispose() {
        this.disposed = true
        setEnabled(false)
        val ticker = this.dayTicker
        if (ticker != null) {
            ticker.dispose()
        }
        this.date = 0L
    }

    /**
     * Runs reloadState at most once per invalidation.
     */
    fun ensureState() {
        if (this.computed) return
        reloadState()
        this.computed = true
    }

    /**
     * Samples the temperature interpolated at startGmt and at endGmt, plus every forecast period
     * start in between. Example: a start in interval 2 and an end in interval 5 give samples at
     * startGmt, at endGmt and at the starts of intervals 3, 4 and 5. A start outside the forecast
     * scans from interval 0, an end outside it scans to the last interval, and both outside give
     * null.
     */
    fun findTemperatureRange(startGmt: Long, endGmt: Long): MinMaxTracker? {
        val range = MinMaxTracker(null, null)
        val forecast = this.momentModel.location.weather.forecast
        val intervals = forecast.getIntervals()
        val indexStart = forecast.getForecastIndex(startGmt)
        val indexEnd = forecast.getForecastIndex(endGmt)
        if (indexStart == -1 && indexEnd == -1) return null
        var index = 0
        var endIndex = 0
        if (indexStart != -1) {
            range.addSample(startGmt, findForecastTemperatureAt(startGmt, intervals[indexStart]))
            val indexStartNext = indexStart + 1
            index = indexStartNext
            // When the start lies in the last interval, that single sample is returned.
            if (indexStartNext == intervals.size) return range
        }
        if (indexEnd != -1) {
            endIndex = indexEnd
            range.addSample(endGmt, findForecastTemperatureAt(endGmt, intervals[indexEnd]))
        } else {
            endIndex = intervals.size - 1
        }
        if (index <= endIndex) {
            var i = index
            while (true) {
                val data = intervals[i].getData()
                range.addSample(intervals[i].getStart(), data.temperature.getValue())
                if (i == endIndex) break
                i++
            }
        }
        if (range.min == null || range.max == null) {
            severe("range.min or range.max is null, range=$range")
            return null
        }
        return range
    }

    fun getDate(): Long {
        return this.date
    }

    private fun getLocation(): Location3 {
        return this.momentModel.location
    }

    /**
     * The twilight ranges are built lazily for the stored date and cleared by reloadState. This
     * getter and getHumanDarkRiseSet return null without location info, while getSunRiseSet throws
     * through requireInfo.
     */
    private fun getMoonRiseSet(): TwilightRange? {
        val info = this.momentModel.location.getInfo() ?: return null
        if (this.moonRiseSet == null) {
            this.moonRiseSet = TwilightRange(info.getEarthPosition(), TimeUtils.toUtc(this.date, info.getTimeZone()), info.getTimeZone(), "moonRiseSet")
        }
        return this.moonRiseSet
    }

    private fun getMoment(): Moment {
        return this.momentModel.moment
    }

    val seasonId: String
        @JvmName("seasonIdValue") get() = getSeasonId()

    /**
     * An override wins and is never cached, while a computed season stays cached until reloadState
     * clears it. An undefined date logs the enabled and disposed flags, then throws.
     */
    fun getSeasonId(): String {
        val override = this.seasonOverride
        if (override != null) {
            return override
        }
        var seasonId = this.seasonCache
        if (seasonId == null) {
            if (TimeUtils.isUndefined(this.date)) {
                Logger.setBoolKey("isEnabled", this.enabled)
                Logger.setBoolKey("isDisposed", this.disposed)
                throw IllegalStateException("date is NaN")
            }
            seasonId = findSeasonId(this.date)
            this.seasonCache = seasonId
        }
        return seasonId
    }

    fun getHumanDarkRiseSet(): TwilightRange? {
        val info = this.momentModel.location.getInfo() ?: return null
        if (this.humanDarkRiseSet == null) {
            this.humanDarkRiseSet =
                TwilightRange(info.getEarthPosition(), TimeUtils.toUtc(this.date, info.getTimeZone()), info.getTimeZone(), "humanDark")
        }
        return this.humanDarkRiseSet
    }

    fun getSunRiseSet(): TwilightRange {
        val range = this.momentModel.location.requireInfo()
        var sunRiseSet = this.sunRiseSet
        if (sunRiseSet == null) {
            sunRiseSet = TwilightRange(range.getEarthPosition(), TimeUtils.toUtc(this.date, range.getTimeZone()), range.getTimeZone(), "sunRiseSet")
            this.sunRiseSet = sunRiseSet
        }
        return sunRiseSet
    }

    fun getTwilightRange(): TwilightRange = getSunRiseSet()

    /**
     * rangeValid is set before computing, so a null result is cached as well and is not retried
     * until reloadState.
     */
    fun getTemperatureRange(): MinMaxTracker? {
        if (!this.rangeValid) {
            this.rangeValid = true
            this.temperatureRange = findForecastTemperatureRange(this.date)
        }
        return this.temperatureRange
    }

    fun getWeekday(): Int {
        return this.weekday
    }

    /**
     * Does nothing until ensureState has run again, so repeated invalidations between validates
     * set dayChanged only once; it also resets the moment's cache.
     */
    fun invalidate() {
        if (!this.computed) return
        this.computed = false
        getMoment().resetCache()
        this.momentModel.getOrCreateDelta().dayChanged = true
    }

    /**
     * Without location info moonAngle stays NaN, so each call retries and returns the previous
     * moonUp in the meantime.
     */
    fun isMoonUp(): Boolean {
        if (moonAngle.isNaN()) {
            updateMoon()
        }
        return moonUp
    }

    fun isValidFor(gmt: Int): Boolean {
        val info = this.momentModel.location.getInfo() ?: throw IllegalStateException("Required value was null.".toString())
        return info.isSeasonMatch(this.date, gmt)
    }

    fun isWeekend(): Boolean {
        val day = this.weekday
        return day == 6 || day == 0
    }

    /**
     * The DayChangeMonitor and initial date are created on the first call only, even when disabling.
     */
    fun setEnabled(enabled: Boolean) {
        // Passing the current value does nothing. Enabling hooks both location events and the
        // day-change monitor, and each of them calls invalidate.
        if (this.enabled == enabled) return
        this.enabled = enabled
        var ticker = this.dayTicker
        if (ticker == null) {
            ticker = DayChangeMonitor(this.momentModel.moment)
            this.date = this.momentModel.moment.getDayStart()
            this.dayTicker = ticker
        }
        if (!enabled) {
            this.momentModel.location.events.disconnectFunction(this.momentListener)
            ticker.changed.removeListener(this.weatherListener)
            return
        }
        this.momentModel.location.events.connectFunction(this.momentListener)
        ticker.changed.addListener(this.weatherListener)
    }

    /**
     * getSeasonId reads the override directly; invalidate sets dayChanged only if the state had
     * been computed.
     */
    fun setSeasonOverride(seasonId: String?) {
        if (this.seasonOverride == seasonId) return
        this.seasonOverride = seasonId
        invalidate()
    }

    /**
     * Building the text runs the lazy getters, which caches their results, and it throws without
     * location info through getSunRiseSet.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("temperature range  ")
        builder.append(getTemperatureRange())
        builder.append("\nseasonId=")
        builder.append(getSeasonId())
        builder.append("\nSun...\n")
        builder.append(NameHashes.indent(getSunRiseSet().toString()))
        val moonRise = getMoonRiseSet()
        if (moonRise != null) {
            builder.append("\nMoon...\n")
            builder.append(NameHashes.indent(moonRise.toString()))
        }
        return builder.toString()
    }

    private val momentListener: (DeltaEvent) -> Unit = { event ->
        this.invalidate()
    }
    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    companion object {
        private val defaultSeasonId = "summer"
    }
}
