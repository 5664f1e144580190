/*
 * Keeps a user-chosen weather condition together with its observation time and a validity window,
 * and serializes both to and from JSON. setCondition rewrites the sky of the held WeatherState to
 * match one of a fixed set of condition ids and stamps the current time. isExpired compares that
 * stamp against the window. notifyChanged marks the object dirty and emits changeEvent. load,
 * setCondition and copyFrom change state without emitting, so callers that need listeners informed
 * must call notifyChanged themselves.
 */
package app.weather2

import app.locale.LocaleManager
import rs.core.event.FunctionSignal

/**
 * Holds the weather chosen by the user: the chosen condition id, the time it was
 * observed and how long it stays valid.
 */
class UserWeather {
    /**
     * Captured at construction from the current thread, or the main thread when there is none; its
     * start() is called on entry to reset, isExpired, setCondition and copyFrom.
     */
    private val threadChecker: rs.core.thread.ThreadController = runtime.Clock.getCurrentThread() ?: runtime.Clock.getMainThread()
    @JvmField
    var weatherId: kotlin.String? = null

    @JvmField
    var gmtObserved: Long = 0
    private var dirty = false
    private val changed = FunctionSignal()
    /**
     * Default validity window of 15 × 60 × 1000 = 900000 ms, restored by reset and used by load
     * when the key is missing.
     */
    private var expirationAgeMs = 15 * 60 * 1000L

    val changeEvent: FunctionSignal
        get() = changed

    @JvmField
    val weather: app.weather2.WeatherState = app.weather2.WeatherState()

    init {
        weather.clear()
    }

    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    /**
     * dirty is set before emitting, so listeners already see isDirty() as true.
     */
    fun notifyChanged() {
        dirty = true
        changed.emit(this)
    }

    fun reset() {
        threadChecker.start()
        gmtObserved = 0L
        setExpirationAgeMs(15 * 60 * 1000L)
        weather.clear()
        notifyChanged()
    }

    fun isExpired(): Boolean {
        threadChecker.start()
        // A time that TimeUtils reports as undefined always counts as expired.
        if (app.time.TimeUtils.isUndefined(gmtObserved)) {
            return true
        }
        // Observed at T with the default window, the weather stays valid through T + 900000 ms and
        // is expired after that.
        return app.time.TimeUtils.now() > gmtObserved + expirationAgeMs
    }

    fun isDirty(): Boolean {
        return dirty
    }

    fun load(json: kotlinx.serialization.json.JsonObject) {
        val weatherJson = json["weather"]
        // A missing "weather" key passes null to updateFrom rather than skipping the update.
        weather.updateFrom(if (weatherJson != null) serial.JsonElements.toJsonObject(weatherJson) else null)
        gmtObserved = app.time.TimeUtils.parseGmt(app.json.JsonUtils.getString(json, "gmtObserved"))
        setExpirationAgeMs(app.json.JsonUtils.getLong(json, "expirationAgeMs", 15 * 60 * 1000L))
        weatherId = app.json.JsonUtils.getString(json, "weatherId")
    }

    fun setCondition(id: kotlin.String) {
        weatherId = id
        threadChecker.start()
        val w = weather
        val sky = w.sky
        sky.reset()
        // The three sky-only ids clear thunder and set precipitation mode "no"; any id not named
        // in these blocks leaves the sky as reset() left it.
        when (id) {
            "clear", "partlyCloudy", "overcast" -> {
                sky.thunderstorm.setHave(false)
                sky.precipitation.reset()
                sky.precipitation.mode = "no"
                sky.precipitation.intensity = null
            }
        }
        when (id) {
            "clear" -> sky.clouds.value = "clear"
            "partlyCloudy" -> sky.clouds.value = "partlyCloudy"
            "overcast" -> sky.clouds.value = "overcast"
        }
        // Precipitation comes with an overcast sky
        when (id) {
            "thunderstorm", "snowAndRain", "rain", "snow" -> sky.clouds.value = "overcast"
        }
        // "thunderstorm" is stored as rain with the thunderstorm flag set, which is what
        // matchesCondition checks for it.
        when (id) {
            "rain" -> {
                sky.precipitation.reset()
                sky.precipitation.mode = "rain"
                sky.precipitation.intensity = null
            }
            "snow" -> {
                sky.precipitation.reset()
                sky.precipitation.mode = "snow"
                sky.precipitation.intensity = null
            }
            "snowAndRain" -> {
                sky.precipitation.reset()
                sky.precipitation.mode = "snowAndRain"
                sky.precipitation.intensity = null
            }
            "thunderstorm" -> {
                sky.precipitation.reset()
                sky.precipitation.mode = "rain"
                sky.precipitation.intensity = null
                sky.thunderstorm.setHave(true)
            }
        }
        // toDisplayName gives null for an id without a label, so the description is cleared in
        // that case.
        sky.description.value = toDisplayName(id)
        sky.scale = weather.getContrastFactor()
        // Restarts the expiry window from the moment the condition is chosen.
        gmtObserved = app.time.TimeUtils.now()
    }

    fun copyFrom(userWeather: UserWeather) {
        threadChecker.start()
        gmtObserved = userWeather.gmtObserved
        setExpirationAgeMs(userWeather.expirationAgeMs)
        weather.copyFrom(userWeather.weather)
    }

    fun setExpirationAgeMs(expirationAgeMs: Long) {
        if (this.expirationAgeMs == expirationAgeMs) return
        this.expirationAgeMs = expirationAgeMs
    }

    /**
     * Uses the same keys that load reads, so toJson output can be fed back into load.
     */
    private fun writeTo(map: kotlin.collections.MutableMap<kotlin.String, kotlinx.serialization.json.JsonElement>) {
        val weatherStateMap = kotlin.collections.LinkedHashMap<kotlin.String, kotlinx.serialization.json.JsonElement>()
        weather.writeTo(weatherStateMap)
        map.put("weather", kotlinx.serialization.json.JsonObject(weatherStateMap))
        app.json.JsonUtils.putString(map, "gmtObserved", app.time.TimeUtils.formatGmt(gmtObserved))
        app.json.JsonUtils.putString(map, "weatherId", weatherId)
        app.json.JsonUtils.putLong(map, "expirationAgeMs", expirationAgeMs)
    }

    companion object {
        fun toDisplayName(id: kotlin.String): kotlin.String? {
            // Returns null when WeatherLabels has no label token for the id.
            val nameToken = WeatherLabels.getConditionLabels()[id] ?: return null
            return LocaleManager.getString(nameToken)
        }

        fun matchesCondition(id: kotlin.String, weather: app.weather2.WeatherState): Boolean {
            val sky = weather.sky
            // Checks only the single field that setCondition sets for each id; unknown ids never
            // match.
            return when (id) {
                "clear" -> sky.clouds.value == "clear"
                "partlyCloudy" -> sky.clouds.value == "partlyCloudy"
                "overcast" -> sky.clouds.value == "overcast"
                "rain" -> sky.precipitation.mode == "rain"
                "snow" -> sky.precipitation.mode == "snow"
                "snowAndRain" -> sky.precipitation.mode == "snowAndRain"
                "thunderstorm" -> sky.thunderstorm.isHave()
                else -> false
            }
        }
    }

    fun toJson(): kotlinx.serialization.json.JsonObject {
        val map = kotlin.collections.LinkedHashMap<kotlin.String, kotlinx.serialization.json.JsonElement>()
        writeTo(map)
        return kotlinx.serialization.json.JsonObject(map)
    }
}
