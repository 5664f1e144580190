/*
 * Keeps one WeatherState up to date for a moment at a location. It picks the current observation,
 * a forecast interval or a blend toward the next interval, based on how far the moment lies from
 * now. Listeners and public setters call refresh(), which clears the started flag and marks the
 * model delta. updateOnce() then runs updateInner exactly once: it attaches or detaches the
 * nowcast ticker listener, fills the base data, overlays provided fields from incomingWeather and
 * notifies. User-entered settings in pendingSettings are copied over the sky fields while they are
 * unexpired. The disposed flag stops every listener and deferred block after dispose().
 */
package app.moment

import kotlin.math.abs
import app.analytics.Logger
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import runtime.Clock
import app.time.Moment
import app.time.DelayTimer
import app.time.TimeUtils
import app.weather.CurrentWeather
import app.weather2.AppSettings
import app.weather2.UserWeather
import app.weather2.WeatherPeriod
import app.weather2.WeatherState

class MomentWeatherController(private val momentModel: MomentModel, private var weather: WeatherState){
    /**
     * Created lazily by updateWeatherCache on the initial selection. It holds a copy of weather
     * taken before user settings are applied.
     */
    private var forecastCache: WeatherState? = null
    /**
     * An external state whose provided fields override the computed weather in
     * updateExternalWeather. It is swapped only through setIncomingWeather.
     */
    private var incomingWeather: WeatherState? = null
    private var disposed = false

    /**
     * Cleared by refresh and set by updateOnce, so updateInner runs once per refresh.
     */
    private var started = false
    private var active = false
    private var momentIndex = -1
    /**
     * The last forecast period applied by a nowcast tick. It stops the same period from being
     * applied on every tick, and dispose clears it.
     */
    private var lastRequest: WeatherPeriod? = null
    
    /**
     * Written only inside postSettings's deferred block, from a snapshot of
     * AppSettings.locationSource.
     */
    private val pendingSettings = UserWeather()

    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            momentModel.location.thread.remove { refresh() }
        }
    }

    private val settingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            postSettings()
        }
    }

    /**
     * Connected to location events only while active.
     */
    private val momentListener: (Event) -> Unit = { _ -> refresh() }

    /**
     * Subscribed to the moment's onChange only while active. It flags momentChanged on the delta
     * before requesting a refresh.
     */
    private val rangeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            if (disposed) {
                Logger.recordException(IllegalStateException("MomentWeatherController already disposed"))
                return
            }
            momentModel.getOrCreateDelta().momentChanged = true
            refresh()
        }
    }

    /**
     * Attached to the throttle timer only while the moment is live and the provider is
     * "rallelix-nowcasting" (see updateNowcastFlag). The conditions are checked again inside the
     * block because they may change between scheduling and running.
     */
    private val nowcastListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            momentModel.location.thread.remove {
                if (disposed) return@remove
                val weatherSource = momentModel.location.weatherData.currentWeather.getProvider()
                if (momentModel.moment.isLive() && "rallelix-nowcasting" == weatherSource) {
                    val candidate = findForecastCandidate()
                    if (lastRequest != candidate && candidate != null) {
                        lastRequest = candidate
                        applyForecast(candidate)
                    }

                    // A defined gmtObserved means settings were received. Once they expire, they
                    // are cleared, and refresh plus updateOnce rebuild the weather without them
                    // right away.
                    if (!TimeUtils.isUndefined(pendingSettings.gmtObserved)) {
                        if (pendingSettings.isExpired()) {
                            pendingSettings.reset()
                            refresh()
                            updateOnce()
                        }
                    }

                    // On the initial selection, unexpired user settings are reapplied on every
                    // tick, because a forecast applied just above may have overwritten the sky
                    // fields.
                    if (momentModel.location.isInitialSelection) {
                        if (!pendingSettings.isExpired()) {
                            applyUserSettings()
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes each user-provided sky field over weather.sky and tags it with source "user". Fields
     * the user left unset keep their computed values.
     */
    private fun applyUserSettings() {
        val weather = this.weather
        val channel = weather.sky
        val precipitationData = channel.precipitation

        // Read before precipitation is overwritten, so the "regular" default below depends on the
        // weather as it was before the user settings.
        val hadRain = precipitationData.isRain()

        val settings = pendingSettings.weather
        val skySettings = settings.sky
        val userClouds = skySettings.clouds
        val userDescription = skySettings.description
        val userThunderstorm = skySettings.thunderstorm
        if (userClouds.isProvided()) {
            channel.clouds.value = userClouds.value
            // Calls setPrecipitation(0f), the same call outputWeather makes with its crossfade
            // value.
            weather.setPrecipitation(0f)
            channel.clouds.source = "user"
        }
        if (userDescription.isProvided()) {
            channel.description.copyFrom(userDescription)
            channel.description.source = "user"
        }
        if (userThunderstorm.isProvided()) {
            channel.thunderstorm.copyFrom(userThunderstorm)
            channel.thunderstorm.source = "user"
        }
        // Unlike the other fields, scale is copied whether or not the user provided it.
        channel.scale = skySettings.scale
        val userPrecipitation = skySettings.precipitation
        if (userPrecipitation.isProvided()) {
            channel.precipitation.copyFrom(userPrecipitation)
            // Example: it was dry and the user sets precipitation without an intensity, so the
            // intensity becomes "regular".
            if (!hadRain && userPrecipitation.intensity == null) {
                channel.precipitation.intensity = "regular"
            }
            channel.precipitation.source = "user"
        }
    }

    /**
     * Expired settings are ignored, and pendingSettings keeps whatever it last held.
     */
    private fun postSettings() {
        val settings = AppSettings.locationSource
        if (settings.isExpired()) return

        // The snapshot is taken on the calling thread, so the deferred block copies values
        // captured at call time.
        val shot = UserWeather()
        shot.copyFrom(settings)

        momentModel.location.thread.remove {
            if (disposed) return@remove
            pendingSettings.copyFrom(shot)
            refresh()
        }
    }

    /**
     * Fills the state from the current observation and tags its source as "current".
     */
    private fun updateCurrentForecast(weatherState: WeatherState) {
        val current = momentModel.location.weatherData.currentWeather
        weatherState.copyFrom(current.weatherData)

        weatherState.setHasAlerts(current.isExpired())
        weatherState.setSource("current")
        weatherState.providerId = current.getProvider()
        weatherState.link = current.getForecastInfo()
    }

    /**
     * Copies the period's data and metadata into weather, then blends toward the following period
     * if one exists. A non-null forecast error is set before the copy, and a null error leaves the
     * previous one in place.
     */
    private fun populateForecastPayload(currentTime: Long, period: WeatherPeriod) {
        val endTime: WeatherPeriod
        val forecast = momentModel.location.weatherData.forecast
        val forecastError = forecast.error
        if (forecastError != null) {
            weather.setError(forecastError)
        }
        weather.copyFrom(period.getData())

        weather.notifyIfChanged()
        weather.setHasAlerts(false)
        var updateTime = period.timestamp
        if (TimeUtils.isUndefined(updateTime)) {
            Logger.recordException(IllegalStateException("updateTime missing"))
            // Falls back to the forecast's update time and logs that the period had no timestamp.
            updateTime = forecast.getUpdatedAt()
        }
        weather.updateTime.value = updateTime
        if (period.label == null) {
            Logger.recordException(IllegalStateException("requestId missing"))
        }
        weather.setSource(period.label)
        weather.providerId = forecast.getProvider()
        weather.link = forecast.getNowcastingData()

        // A period without a next period is used as is, with no blending.
        endTime = period.next ?: return

        val factNowInterval = period.getEnd() - period.getStart()
        // Example: a 12:00–13:00 period (3,600,000 ms) at 12:15 gives interpolation 0.25 and a
        // 60-minute offset.
        val interpolation = (currentTime - period.getStart())
            .toFloat() / factNowInterval
        val nextData = endTime.getData()
        outputWeather(interpolation, weather, nextData, (factNowInterval / 60000.0).toLong())
    }

    /**
     * Records the observation's status, fills weather from the candidate at the current time, then
     * replaces the providerId that populateForecastPayload set with the nowcast provider. That
     * order decides which provider id is kept.
     */
    private fun applyForecast(candidate: WeatherPeriod) {
        val currentTime: Long
        val loc = momentModel.location
        val weatherData = loc.weatherData
        val data = weatherData.currentWeather
        updateFactNow(data)
        currentTime = TimeUtils.getCurrentTime()
        val forecast = weatherData.forecast
        populateForecastPayload(currentTime, candidate)
        weather.providerId = forecast.getNowcastProvider()
    }

    /**
     * The decision is computed on the calling thread, and the listener is attached or detached on
     * the main thread. The early return when the state already matches avoids a double subscribe.
     */
    private fun updateNowcastFlag() {
        val info = momentModel.location.weatherData.currentWeather
        val weatherSource = info.getProvider()
        val useNowcast = momentModel.moment.isLive()
                && "rallelix-nowcasting" == weatherSource
        Clock.getMainThread().remove {
            if (disposed) return@remove
            val ticker = momentModel.location.locationManager.myThrottleTimer
            val isAttached = ticker.tickEvent.containsListener(nowcastListener)
            if (useNowcast == isAttached) return@remove
            if (useNowcast) {
                ticker.tickEvent.addListenerNow(nowcastListener)
            } else {
                ticker.tickEvent.unsubscribe(nowcastListener)
            }
        }
    }

    /**
     * Fills weather, then on the initial selection snapshots it into forecastCache before user
     * settings are layered on top.
     */
    private fun updateWeatherCache() {
        populateData()

        if (momentModel.location.isInitialSelection) {
            var weatherState = forecastCache
            if (weatherState == null) {
                forecastCache = WeatherState().also { weatherState = it }
            }

            weatherState!!.copyFrom(weather)
            if (!pendingSettings.isExpired()) {
                applyUserSettings()
            }
        }
    }

    /**
     * Used when the observation is expired. It prefers the forecast interval covering now and
     * falls back to the current observation when there is none.
     */
    private fun applyLiveData() {
        val currentTime = TimeUtils.getCurrentTime()
        val weatherData = momentModel.location.weatherData
        val data = weatherData.currentWeather
        val current = weatherData.forecast.getIntervalAt(currentTime)
        if (current == null) {
            updateCurrentForecast(weather)
        } else {
            updateFactNow(data)
            populateForecastPayload(currentTime, current)
        }
    }

    /**
     * Order of choice: live forecast if the observation is expired, then a nowcast candidate if
     * the provider is "rallelix-nowcasting", otherwise the current observation.
     */
    private fun populateData() {
        val data = momentModel.location.weatherData.currentWeather
        if (data.isExpired()) {
            applyLiveData()
            return
        }

        val weatherSource = data.getProvider()
        if ("rallelix-nowcasting" == weatherSource) {
            val candidate2 = findForecastCandidate()
            if (candidate2 != null) {
                applyForecast(candidate2)
                return
            }
        }

        updateCurrentForecast(weather)
    }

    /**
     * Resets weather.original first, so only the branch taken below records observation status. A
     * live moment always uses the data for now.
     */
    private fun setTime() {
        weather.original.reset()

        if (momentModel.moment.isLive()) {
            updateWeatherCache()
            return
        }

        val loc = momentModel.location
        val weatherData = loc.weatherData
        val delta = momentModel.moment.getGmt()

        val now = TimeUtils.getCurrentTime()
        // The signed offset of the moment from now in hours. For example, a moment 20 minutes
        // ahead gives about 0.333.
        val hoursDiff = ((delta - now).toFloat() / 1000f / 60f / 60f)

        when {
            hoursDiff > 0 -> {
                val forecast = weatherData.forecast
                val candidate = forecast.getIntervalAt(delta)
                // Moments less than half an hour ahead blend from now-data toward the interval
                // covering the moment.
                if (abs(hoursDiff) < 0.5f) {
                    when {
                        candidate == null -> updateWeatherCache()
                        "rallelix" == forecast.getProvider() -> {
                            val intervalStart = now
                            // interval end is computed with float precision
                            val intervalEnd = (now + 30 * 60 * 1000f).toLong()
                            if (hoursDiff > 0.5) {
                                populateForecastPayload(delta, candidate)
                            } else {
                                interpolateWindow(
                                    ((delta - intervalStart).toFloat() / (intervalEnd - intervalStart)),
                                    candidate,
                                    (intervalEnd - intervalStart) / (60.toLong() * 1000)
                                )
                            }
                        }
                        else -> {
                            // interval bounds are computed with float precision
                            val intervalStart = now.toFloat().toLong()
                            val intervalEnd = (now + 30 * 60 * 1000f).toLong()
                            if (hoursDiff < 0) {
                                updateWeatherCache()
                            } else {
                                interpolateWindow(
                                    ((delta - intervalStart).toFloat() / (intervalEnd - intervalStart)),
                                    candidate,
                                    (intervalEnd - intervalStart) / (60.toLong() * 1000)
                                )
                            }
                        }
                    }
                } else {
                    // The first forecast interval. A moment earlier than its start falls back to
                    // now-data rather than being cleared.
                    val future = if (forecast.getIntervals().isEmpty()) null else forecast.getIntervals()[0]

                    when {
                        candidate == null && future != null && delta < future.getStart() -> updateWeatherCache()
                        // With no intervals at all, or none covering the moment, the weather is
                        // cleared.
                        !forecast.hasIntervals() -> weather.clear()
                        candidate == null -> weather.clear()
                        else -> populateForecastPayload(delta, candidate)
                    }
                }
            }
            hoursDiff < 0 -> when {
                // Moments up to half an hour in the past show the current observation, and older
                // ones are cleared.
                abs(hoursDiff) < 0.5f -> updateCurrentForecast(weather)
                else -> weather.clear()
            }
            else -> updateCurrentForecast(weather)
        }
    }

    /**
     * The order matters: the base data must be in place before the external overlay, and a single
     * notifyIfChanged follows both.
     */
    private fun updateInner() {
        updateNowcastFlag()

        setTime()

        updateExternalWeather()

        weather.notifyIfChanged()
    }

    /**
     * Each field group of incomingWeather overrides weather only when provided. Clouds are checked
     * by a non-null value rather than isProvided.
     */
    private fun updateExternalWeather() {
        val weatherState = incomingWeather ?: return

        if (weatherState.hasData) weather.hasData = true

        if (weatherState.temperature.isProvided()) {
            weather.temperature.copyFrom(weatherState.temperature)
        }

        if (weatherState.sky.clouds.value != null) {
            weather.sky.clouds.copyFrom(weatherState.sky.clouds)
        }

        val precipitation = weatherState.sky.precipitation
        if (precipitation.isProvided()) {
            weather.sky.precipitation.copyFrom(precipitation)
            // Precipitation that is provided resets the visibility data.
            weather.visibilityData.reset()
        }

        if (weatherState.sky.thunderstorm.isProvided()) {
            weather.sky.thunderstorm.copyFrom(weatherState.sky.thunderstorm)
            // A present thunderstorm forces the description to "Thunderstorm" and the clouds to
            // "overcast", whatever was copied before.
            if (weatherState.sky.thunderstorm.isHave()) {
                weather.sky.description.value = "Thunderstorm"
                weather.sky.clouds.value = "overcast"
            }
        }

        if (weatherState.wind.speed.isProvided()) {
            // Speed carries its calm flag and the gusts with it. Direction below carries its
            // variable flag.
            weather.wind.speed.copyFrom(weatherState.wind.speed)

            weather.wind.speed.calm = weatherState.wind.speed.calm

            weather.wind.gusts.copyFrom(weatherState.wind.gusts)
        }

        if (weatherState.wind.direction.isProvided()) {
            weather.wind.direction.copyFrom(weatherState.wind.direction)

            weather.wind.direction.variable = weatherState.wind.direction.variable
        }

        if (weatherState.visibilityData.isProvided()) {
            weather.visibilityData.copyFrom(weatherState.visibilityData)
        }

        if (weatherState.humidity.isProvided()) {
            weather.humidity.copyFrom(weatherState.humidity)
        }
    }

    /**
     * Records the observation's status and timestamp into weather.original. setTime resets this on
     * each pass.
     */
    private fun updateFactNow(from: CurrentWeather) {
        val state = weather.original

        state.text = "current"
        state.error = from.weatherData.getError()
        state.loading = from.isWeatherAvailable()
        state.failed = from.isExpired()
        state.timestamp = from.getDataTimestamp()
    }

    /**
     * Returns the forecast interval at now only when the observation is at least 15 minutes old
     * and the forecast provider is "rallelix". The observation must also be an hour old or more,
     * or the interval must be 30 minutes or shorter. Example: data 20 minutes old with a 60-minute
     * interval gives null, and with a 30-minute interval gives the interval.
     */
    private fun findForecastCandidate(): WeatherPeriod? {
        val weatherData = momentModel.location.weatherData
        val current = weatherData.currentWeather
        val currentTime = TimeUtils.getCurrentTime()
        var dataAge = currentTime - current.getDataTimestamp()
        // A timestamp in the future is clamped to age 0, which returns null below.
        if (dataAge < 0) dataAge = 0

        if (dataAge < 15 * 60 * 1000) return null

        val forecast = weatherData.forecast
        if ("rallelix" != forecast.getProvider()) return null

        val candidate = forecast.getIntervalAt(currentTime) ?: return null
        if (dataAge >= 3600000 || candidate.getEnd() - candidate.getStart() <= 30 * 60 * 1000) {
            return candidate
        }

        return null
    }

    /**
     * Rebuilds weather from the now-data, then blends toward the window's data.
     */
    private fun interpolateWindow(
        interpolation: Float,
        window: WeatherPeriod,
        timeOffsetMinutes: Long
    ) {
        updateWeatherCache()

        val nextData = window.getData()
        outputWeather(interpolation, weather, nextData, timeOffsetMinutes)
    }

    /**
     * Blends weatherState in place toward dataAnother by the factor interpolation. Numeric fields
     * use their own add, and scale is interpolated linearly, e.g. 0.8 toward 0.4 at 0.25 gives
     * 0.7.
     */
    private fun outputWeather(
        interpolation: Float,
        weatherState: WeatherState,
        dataAnother: WeatherState,
        timeOffsetMinutes: Long
    ) {

        weatherState.temperature.add(dataAnother.temperature, interpolation)
        weatherState.wind.speed.add(dataAnother.wind.speed, interpolation)
        weatherState.wind.gusts.add(dataAnother.wind.gusts, interpolation)
        weatherState.wind.direction.add(dataAnother.wind.direction, interpolation)
        weatherState.pressure.add(dataAnother.pressure, interpolation)
        weatherState.humidity.add(dataAnother.humidity, interpolation)
        val skyState = weatherState.sky
        val scale = weatherState.getContrastFactor()
        val nextScale = dataAnother.getContrastFactor()
        skyState.scale = scale + (nextScale - scale) * interpolation

        val fadeWindowMinutes = 40f
        // Visibility and clouds change only in the last 40 minutes of the span, with elapsed
        // minutes truncated to whole minutes. Example: span 60 at 0.75 gives 45 - 20 = 25, so
        // crossfade is 0.625. At 0.25 it gives -5, so nothing happens. Spans shorter than 40
        // minutes start with a positive crossfade.
        val remaining = ((timeOffsetMinutes * interpolation).toLong() - (timeOffsetMinutes - fadeWindowMinutes))
        var crossfade = remaining / fadeWindowMinutes
        if (crossfade > 1) {
            crossfade = 1f
        }
        if (crossfade >= 0) {
            weatherState.visibilityData.interpolate(dataAnother.visibilityData, crossfade)
            val currentPrecipitation = weatherState.sky.clouds
            val nextPrecipitation = dataAnother.sky.clouds
            // The secondary clouds and the precipitation factor are set only when the two cloud
            // values differ.
            if (currentPrecipitation.value != nextPrecipitation.value) {
                weatherState.setPrecipitation(crossfade)
                weatherState.sky.secondaryClouds.copyFrom(nextPrecipitation)
            }
        }
    }

    /**
     * Moves the listener from the old state to the new one, so only the current incoming state
     * triggers refreshes. Passing null just detaches.
     */
    fun setIncomingWeather(weatherState: WeatherState?) {
        incomingWeather?.updateEvent?.unsubscribe(weatherListener)
        incomingWeather = weatherState
        weatherState?.updateEvent?.addListenerNow(weatherListener)

        refresh()
    }

    /**
     * The settings listener changes on the main thread, while the location and moment listeners
     * change synchronously. A refresh is requested only on activation.
     */
    fun setActive(on: Boolean) {
        if (active == on) return
        active = on

        Clock.getMainThread().remove {
            if (!on) {
                AppSettings.changedEvents.unsubscribe(settingsListener)
                return@remove
            }

            if (disposed) {
                return@remove
            }

            AppSettings.changedEvents.addListenerNow(settingsListener)
            postSettings()
        }

        if (!on) {
            momentModel.location.events.disconnectFunction(momentListener)
            momentModel.moment.onChange.unsubscribe(rangeListener)
            return
        }

        momentModel.location.events.connectFunction(momentListener)
        momentModel.moment.onChange.addListenerNow(rangeListener)

        refresh()
    }

    /**
     * The index is used only to detect a change, and the refresh is deferred.
     */
    fun setMomentIndex(index: Int) {
        if (momentIndex == index) return

        momentIndex = index
        momentModel.location.thread.remove { refresh() }
    }

    fun updateOnce() {
        if (started) return

        updateInner()
        started = true
    }

    /**
     * disposed is set first so that queued blocks and listeners stop. setActive(false)
     * unsubscribes only if the controller was active. The nowcast listener is removed on the main
     * thread, and the block throws if the throttle timer is null.
     */
    fun dispose() {
        disposed = true
        setActive(false)

        incomingWeather?.let { weatherState ->
            weatherState.updateEvent.unsubscribe(weatherListener)
            incomingWeather = null
        }

        Clock.getMainThread().remove {
            val ticker = momentModel.location.locationManager.myThrottleTimer
                ?: throw IllegalStateException("LocationManager.start() wasn't called")
            if (ticker.tickEvent.containsListener(nowcastListener)) {
                ticker.tickEvent.unsubscribe(nowcastListener)
            }
        }
        lastRequest = null
    }

   /**
    * Returns null until updateWeatherCache has run on an initial selection.
    */
   fun getForecastCache(): WeatherState? {
        return forecastCache
    }

    /**
     * Computes nothing itself. It starts the location thread, clears started so the next
     * updateOnce runs, and flags weatherChanged on the delta. After dispose it logs and returns.
     */
    fun refresh() {
        if (disposed) {
            Logger.recordException(IllegalStateException("MomentWeatherController already disposed"))
            return
        }

        momentModel.location.thread.start()
        started = false
        momentModel.getOrCreateDelta().weatherChanged = true
    }

    companion object
}
