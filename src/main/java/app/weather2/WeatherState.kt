/*
 * Holds one weather snapshot: temperature, sky, wind, water, humidity, pressure, visibility, UV
 * and update time, plus provider, station, source and error. The snapshot can be loaded from JSON,
 * copied from another state or cleared, and it can be written back to JSON. Dew point, feels-like
 * and visibility are built in init over the same measurement objects and recomputed by invalidate.
 * Each mutator calls markPending, which sets pending to false. notifyIfChanged then recomputes the
 * derived values, sets pending back to true and emits updateEvent, so callers mutate first and
 * call notifyIfChanged afterwards.
 */
package app.weather2

import app.time2.NameHashes
import app.json.JsonUtils
import ek.MeasureData
import app.measure.ProviderRef
import app.measure.UpdateTimeData
import app.measure.UvData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import math.MathUtils
import rs.core.RsError
import rs.core.event.FunctionSignal
import rs.core.severe
import serial.JsonElements
import weather3.ApparentTemperature
import weather3.DewPoint
import weather3.Pressure
import weather3.Sky
import weather3.SwimmingConditions
import weather3.Visibility
import weather3.WeatherLink
import weather3.WindData

class WeatherState {
    @JvmField
    var temperature = MeasureData()

    @JvmField
    var sky = Sky()
    @JvmField
    var wind = WindData()
    @JvmField
    var water = SwimmingConditions()
    @JvmField
    var humidity = MeasureData()
    @JvmField
    var pressure = Pressure()

    private var source: String? = null
    private var error: RsError? = null
    @JvmField
    var providerId: String? = null
    private var stationId: String? = null
    @JvmField
    var link: WeatherLink? = null
    /**
     * Changed only through setPrecipitation, which also feeds the value to the sky's cloud
     * fraction.
     */
    private var precipitation = 0.0f
        private set
    @JvmField
    var hasData: Boolean = false
    private var hasAlerts: Boolean = false
    private var isRefreshing: Boolean = false
    /**
     * Starts true, so notifyIfChanged emits nothing until some mutator has set it to false.
     */
    private var pending = true

    @JvmField
    var updateEvent = FunctionSignal()
    @JvmField
    var uvIndex = UvData()
    @JvmField
    var updateTime = UpdateTimeData()
    @JvmField
    var original = WeatherState2()

    private var dewPoint: DewPoint
    @JvmField
    var feelsLike: ApparentTemperature
    @JvmField
    var visibilityData: Visibility


    /**
     * The derived objects keep references to the temperature, humidity, wind and sky objects
     * assigned here, not to later replacements of those fields.
     */
    init {
        dewPoint = DewPoint(temperature, humidity)
        feelsLike = ApparentTemperature(temperature, humidity, wind)
        visibilityData = Visibility()
        visibilityData.sky = sky
    }

    /**
     * Does nothing unless a mutator has run since the last notification. Otherwise it recomputes
     * the derived values before listeners see the new state.
     */
    fun notifyIfChanged() {
        if (pending) return
        invalidate()
        updateEvent.emit(null)
    }

    fun validate() {}

    /** Drops the update listeners, so nothing observes a state its owner has let go. */
    fun dispose() {
        updateEvent.removeAll()
    }

    fun getDewPoint() = dewPoint
    fun getError(): RsError? = error
    fun getSource(): String? = source
    fun getStationId(): String? = stationId
    fun getPrecipitation() = precipitation
    /**
     * Sets pending to false, which arms the next notifyIfChanged call.
     */
    fun markPending() {
        pending = false
    }

    fun hasAlertsFlag(): Boolean {
        return hasAlerts
    }

    fun hasOriginal(): Boolean {
        return original.text != null
    }

    /**
     * A null object clears the readings and returns before the error is reset, so an earlier error
     * remains. Source, hasAlerts and link are not read here and keep their values.
     */
    fun updateFrom(obj: JsonObject?) {
        markPending()
        if (obj == null) {
            clear()
            return
        }
        temperature.readFrom(JsonUtils.getObject(obj, "temperature"))
        feelsLike.manualOverride.readFrom(JsonUtils.getObject(obj, "feelsLike"))

        sky.readFrom(JsonUtils.getObject(obj, "sky"))
        wind.readFrom(JsonUtils.getObject(obj, "wind"))
        water.readFrom(JsonUtils.getObject(obj, "water"))
        humidity.readFrom(JsonUtils.getObject(obj, "humidity"))
        pressure.readFrom(JsonUtils.getObject(obj, "pressure"))
        visibilityData.fallbackVisibility.readFrom(JsonUtils.getObject(obj, "visibility"))
        uvIndex.readJson(JsonUtils.getObject(obj, "ultraVioletIndex"))
        updateTime.readJson(JsonUtils.getObject(obj, "updateTime"))

        val provider: JsonObject? = JsonUtils.getObject(obj, "provider")
        providerId = JsonUtils.getString(provider, "id")

        val station = JsonUtils.getObject(obj, "station")
        stationId = JsonUtils.getString(station, "id")

        // With an error present, hasData is true only if some other key exists. For example, an
        // object holding only "error" gives false.
        hasData = JsonUtils.isNotEmpty(obj)
        val element: JsonElement? = obj["error"]
        val errorJson = if (element != null) JsonElements.asJsonObjectOrNull(element) else null
        // Reset on every load, so an error from an earlier load does not linger when the new
        // object has none.
        error = null

        if (errorJson != null) {
            hasData = obj.size > 1
            val errorObj = JsonUtils.getObject(obj, "error")
            // An error object without an id throws rather than producing an error with no
            // identity.
            val id = JsonUtils.getString(errorObj, "id") ?: throw NullPointerException("id is null")
            val message = JsonUtils.getString(errorObj, "message")
            error = RsError(id, message)
        }
    }


    /**
     * Copies values into this state's own objects, so the derived objects stay linked to them.
     * providerId, link, hasAlerts and original are not copied.
     */
    fun copyFrom(w: WeatherState) {
        markPending()
        temperature.copyFrom(w.temperature)
        feelsLike.copyFrom(w.feelsLike)
        sky.copyFrom(w.sky)
        wind.copyFrom(w.wind)
        water.copyFrom(w.water)
        humidity.copyFrom(w.humidity)
        pressure.copyFrom(w.pressure)

        // The visibility is reset and then recomputed around the copied fallback value, so nothing
        // stale from before the copy remains.
        visibilityData.reset()
        visibilityData.fallbackVisibility.copyFrom(w.visibilityData.fallbackVisibility)
        visibilityData.update()
        uvIndex.copyFrom(w.uvIndex)
        source = w.getSource()
        stationId = w.stationId
        updateTime.copyFrom(w.updateTime)
        hasData = w.hasData
        setPrecipitation(w.getPrecipitation())
        if (w.error != null) {
            error = RsError(w.error!!)
        } else {
            error = null
        }
    }

    /**
     * Returns 1 when nothing falls, 0.6 with a thunderstorm, 1 for snow or hail without thunder,
     * and 0.8 otherwise. For example, plain rain gives 0.8, and snow with thunder gives 0.6.
     */
    fun getContrastFactor(): Float {
        val precipitation = sky.precipitation
        if (!precipitation.isPrecipitating()) return 1.0f
        val mode = precipitation.mode

        var factor = 0.8f
        if (sky.thunderstorm.isHave()) factor = 0.6f
        else if (mode == "snow" || mode == "hail") {
            factor = 1.0f
        }
        return factor
    }

    fun setError(error: RsError) {
        this.error = RsError(error)
        markPending()
    }

    fun setHasAlerts(t: Boolean) {
        hasAlerts = t
        markPending()
    }

    fun setSource(s: String?) {
        source = s
        markPending()
    }

    /**
     * Unlike the other setters it does not call markPending. An equal value returns before the
     * cloud fraction is touched.
     */
    fun setPrecipitation(precipitation: Float) {
        if (this.precipitation == precipitation) return
        this.precipitation = precipitation
        sky.setCloudFraction(precipitation)
    }

    /**
     * Leaves the error, providerId, stationId, link and hasAlerts untouched.
     */
    fun clear() {
        markPending()
        temperature.reset()
        feelsLike.reset()
        sky.reset()
        wind.reset()
        water.reset()
        humidity.reset()
        pressure.reset()
        visibilityData.fallbackVisibility.reset()
        uvIndex.clear()
        source = null
        updateTime.clear()
        hasData = false
        original.reset()
        setPrecipitation(0.0f)
    }

    /**
     * Only the link, readings, provider and station go out. Error, source, hasData and
     * precipitation are not written, so a round trip through updateFrom does not restore them.
     */
    fun writeTo(dst: MutableMap<String, JsonElement>) {
        val link = this.link
        if (link != null) {
            dst["link"] = link.toJson()
        }
        JsonUtils.putObject(dst, "sky", sky.toJson())

        JsonUtils.putObject(dst, "temperature", temperature.toJson())
        JsonUtils.putObject(dst, "feelsLike", feelsLike.manualOverride.toJson())
        JsonUtils.putObject(dst, "wind", wind.toJson())
        JsonUtils.putObject(dst, "water", water.toJson())
        JsonUtils.putObject(dst, "humidity", humidity.toJson())
        JsonUtils.putObject(dst, "pressure", pressure.toJson())
        JsonUtils.putObject(dst, "visibility", visibilityData.fallbackVisibility.toJson())
        JsonUtils.putObject(dst, "ultraVioletIndex", uvIndex.writeJson())
        JsonUtils.putObject(dst, "updateTime", updateTime.writeJson())

        JsonUtils.putObject(dst, "provider", ProviderRef(providerId, "id").writeJson())
        JsonUtils.putObject(dst, "station", ProviderRef(stationId, "id").writeJson())
    }


    /**
     * The copy shares the measurement and derived objects with this state, so changing a reading
     * in one changes the other. Only original is cloned, and the copy gets its own fresh
     * updateEvent with no listeners.
     */
    fun clone(): Any {
        val copy = WeatherState()
        copy.temperature = temperature
        copy.feelsLike = feelsLike
        copy.sky = sky
        copy.wind = wind
        copy.water = water
        copy.humidity = humidity
        copy.pressure = pressure
        copy.dewPoint = dewPoint
        copy.visibilityData = visibilityData
        copy.uvIndex = uvIndex
        copy.source = source
        copy.updateTime = updateTime
        copy.error = error
        copy.providerId = providerId
        copy.stationId = stationId
        copy.link = link
        copy.hasData = hasData
        copy.precipitation = precipitation
        copy.hasAlerts = hasAlerts
        copy.isRefreshing = isRefreshing
        copy.pending = pending

        copy.original = original.clone() as WeatherState2
        return copy
    }


    /**
     * Recomputes feels-like, visibility and dew point from the current readings.
     */
    private fun invalidate() {
        pending = true
        feelsLike.update()
        visibilityData.update()
        dewPoint.updateDewPoint()
    }

    /**
     * Lists only the provided readings. When hasData is false it starts with "no weather". A NaN
     * temperature is reported through severe but still printed.
     */
    override fun toString(): String {
        val b = StringBuilder()
        if (!hasData) {
            b.append("no weather")
            b.append("\n")
        }
        if (temperature.isProvided()) {
            if (temperature.value.isNaN()) {
                severe("nan")
            }
            b.append("temperature: " + MathUtils.floorFloatToInt(temperature.value))
            b.append("\n")
        }
        if (feelsLike.isProvided()) {
            b.append("feels like: " + MathUtils.floorFloatToInt(feelsLike.value))
            b.append("\n")
        }
        if (sky.isProvided()) {
            b.append("sky:\n${NameHashes.indent(sky.toString())}")
            b.append("\n")
        }
        if (wind.isProvided()) {
            b.append("wind:\n${NameHashes.indent(wind.toString())}")
            b.append("\n")
        }
        if (water.isProvided()) {
            b.append("water: $water")
            b.append("\n")
        }
        if (humidity.isProvided()) {
            b.append("humidity: $humidity")
            b.append("\n")
        }
        if (pressure.isProvided()) {
            b.append("pressure: $pressure")
            b.append("\n")
        }
        if (dewPoint.isProvided()) {
            b.append("dew point: ${dewPoint}")
            b.append("\n")
        }

        if (visibilityData.fallbackVisibility.isProvided()) {
            b.append("visibility: " + visibilityData.fallbackVisibility)
            b.append("\n")
        }
        if (uvIndex.hasValue()) {
            b.append("uv:$uvIndex")
            b.append("\n")
        }
        if (error != null) {
            b.append("error: $error")
            b.append("\n")
        }
        if (source != null) {
            b.append("source: $source")
            b.append("\n")
        }
        if (updateTime.hasValue()) {
            b.append("update time:$updateTime")
            b.append("\n")
        }
        b.append("\n")
        return b.toString()
    }

    /** Bit flags of special states the landscape shows (2: the angel replaces the street sweeper). */
    var flags = 0

    /**
     * Tests any of the given bits; for example, with flags 3, hasFlag(2) is true and hasFlag(4) is
     * false.
     */
    fun hasFlag(flag: Int): Boolean = (flags and flag) != 0
}
