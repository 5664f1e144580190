/*
 * Parses a provider forecast made of time-ordered intervals into linked WeatherPeriod records and
 * writes the same shape back to JSON. parseForecast reads metadata from one object and the
 * interval array from a second. It chains each period to the next, takes each end from the
 * following start, and takes the last end from the final entry's "finish". WeatherPeriod objects
 * come from a pool that grows on demand and is handed out by index through usedRecords.
 */
package weather2

import app.json.JsonUtils
import app.time.DateRange
import app.time.TimeUtils
import app.weather2.WeatherFormatter
import app.weather2.WeatherPeriod
import app.measure.ProviderRef
import app.measure.UpdateTimeData
import app.analytics.Logger
import rs.core.severe
import serial.asPrimitive
import weather3.WeatherLink
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ForecastWeather(
    locationId: String,
    requestId: String,
    providerId: String
) : WeatherRecord(locationId, requestId, providerId) {

    /** Forecast weather updateTime */
    private var updateTime: UpdateTimeData? = null

    /** Forecast weather intervals. */
    var intervals: MutableList<WeatherPeriod> = ArrayList()
        private set

    /**
     * Raw "finish" text of the intervals object, written back unchanged; it is set only when
     * parsing yields a full time range.
     */
    private var finishText: String? = null

    /** Reusable interval records. */
    private var recordPool = ArrayList<WeatherPeriod>()
    /**
     * Index of the next pool entry obtainRecord hands out; once it reaches the pool size, new
     * records are allocated.
     */
    private var usedRecords = 0
    private var timeRange: DateRange? = null

    /** Time (ms), point where provided weather forecast ends. */
    var finishTime: Long = 0
        private set

    var link: WeatherLink? = null
        private set

    /** Response time, time when data was updated (ms) */
    val updateTimeMillis: Long
        get() = updateTime?.timeMillis ?: 0

    private var url: String? = null

    /**
     * The intervals list and record pool become new lists holding the same WeatherPeriod objects,
     * and the time range is rebuilt from its bounds.
     */
    override fun createEmpty(): WeatherRecord {
        val b = ForecastWeather(locationId, requestId, providerId)
        b.intervals = ArrayList(intervals)
        b.stationName = stationName
        b.link = link
        b.updateTime = updateTime
        b.finishTime = finishTime
        val range = timeRange
        if(range != null) {
            b.timeRange = DateRange(range.start, range.end)
        }
        b.usedRecords = usedRecords
        b.recordPool = ArrayList(recordPool)
        b.finishText = finishText
        b.url = url
        return b
    }

    /**
     * Each interval becomes one object with its start and data; only the last also gets the
     * "finish" text, which writeWeatherModel repeats on the enclosing intervals object.
     */
    private fun writeIntervals(list: MutableList<JsonElement>) {
        val n = intervals.size
        for(i in 0 until n) {
            val item = intervals[i]
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(map, "start", TimeUtils.formatDateTime(item.start))
            item.data.writeTo(map)
            if(i == n - 1) {
                JsonUtils.putString(map, "finish", finishText)
            }
            list.add(JsonObject(map))
        }
    }

    override fun readWeatherModel(json: JsonObject?) {
        parseWeather(json)
    }

    override fun writeWeatherModel(map: MutableMap<String, JsonElement>) {
        JsonUtils.putObject(map, "provider",  ProviderRef(providerId, "id").toJson())
        val link = this.link
        if(link != null) {
            JsonUtils.putObject(map, "link", link.toJson())
        }
        this.updateTime?.let { JsonUtils.putObject(map, "updateTime", it.toJson()) }
        JsonUtils.putString(map, "format", "intervals")

        val list = mutableListOf<JsonElement>()
        writeIntervals(list)
        val intervalsMap = LinkedHashMap<String, JsonElement>()
        JsonUtils.putArray(intervalsMap, "interval", JsonArray(list))
        JsonUtils.putString(intervalsMap, "finish", finishText)
        JsonUtils.putObject(map, "intervals", JsonObject(intervalsMap))

        JsonUtils.putString(map, "url", url)
    }

    fun parseWeather(json: JsonObject?) {
        parseForecast(json, json)
    }

    /**
     * Lets the intervals block come from a separate object; when intervals is null, the main json
     * supplies both.
     */
    fun parseWeatherWithIntervals(json: JsonObject?, intervals: JsonObject?) {
        parseForecast(json, intervals ?: json)
    }

    /**
     * json supplies url, station, link and update time, and json2 supplies the intervals block. A
     * null json leaves every field unchanged, while a missing interval array returns after the
     * metadata has already been replaced.
     */
    private fun parseForecast(json: JsonObject?, json2: JsonObject?) {
        if (json == null) {
            return
        }
        this.url = json["url"]?.asPrimitive()?.content
        this.stationName = JsonUtils.getString(
            JsonUtils.getObject(json, "provider"), "id")
        val linkDesc = JsonUtils.getObject(json, "link")
        this.link = WeatherLink().also { it.load(linkDesc) }
        this.updateTime = UpdateTimeData().also { it.load(JsonUtils.getObject(json, "updateTime")) }
        val intervalsDesc = JsonUtils.getObject(json2, "intervals")
        val jsonRecord = JsonUtils.getArray(intervalsDesc, "interval") ?: return
        val intervals = ArrayList<WeatherPeriod>()
        var lastElement: JsonObject? = null
        var prevInterval: WeatherPeriod? = null
        val n = jsonRecord.size
        for (i in 0 until n) {
            lastElement = jsonRecord[i] as JsonObject
            // Entries with an "unknown" field are skipped, but they still become lastElement.
            if (JsonUtils.getString(lastElement, "unknown") != null) {
                continue
            }
            val wr = parseInterval(lastElement).also {
                it.label = requestId
                it.timestamp = updateTime?.timeMillis ?: 0
            }
            if (TimeUtils.isUndefined(wr.start)) {
                continue
            }
            // Each new start closes the previous period: with starts 10:00 and 13:00, the first
            // period ends at 13:00 and its next points to the second.
            if(prevInterval != null) {
                val d = wr.start - prevInterval.start
                // 24 * 3600_000 is one day in milliseconds (86,400,000); longer gaps are reported
                // for every provider except "owm", and the interval is still kept.
                if (d > 24 * 3600_000 && providerId != "owm") {
                    Logger.put("url", url)
                    Logger.put("interval.start", TimeUtils.formatTimeHm(wr.start))
                    Logger.put("prevInterval.start", TimeUtils.formatTimeHm(prevInterval.start))
                    Logger.put("location",  locationId)
                    Logger.put("provider",  providerId)
                    Logger.recordException(IllegalStateException("unexpectedly long interval"))
                }
                prevInterval.end = wr.start
                // A start earlier than the previous one leaves a negative span, and that earlier
                // period is removed from the list after the values are logged.
                if(prevInterval.end < prevInterval.start) {
                    intervals.remove(prevInterval)
                    Logger.put("url", url)
                    Logger.put("json", JsonUtils.encodeOrNullLiteral(json))
                    Logger.setIntKey("index", i)
                    Logger.put("provider", providerId)
                    Logger.put("from", TimeUtils.formatTimeHm(prevInterval.start))
                    Logger.put("to", TimeUtils.formatTimeHm(prevInterval.end))
                    Logger.recordException(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                }
                prevInterval.next = wr
            }
            intervals.add(wr)
            prevInterval = wr
        }
        // Null only for an empty array. Entries marked unknown or with a missing start still set
        // it, so an empty intervals list is checked as well.
        if (lastElement == null || intervals.isEmpty()) {
            return
        }
        val firstInterval: WeatherPeriod = intervals[0]
        if(prevInterval != null) {
            // The last kept period ends at the final array element's "finish": starts 10:00 and
            // 13:00 with finish 16:00 give periods 10–13 and 13–16.
            prevInterval.end = TimeUtils.parseDateTime(JsonUtils.getString(lastElement, "finish"))
        } else {
            prevInterval = firstInterval
        }
        this.intervals = intervals
        // Without a defined start and end, the intervals are still stored, but timeRange,
        // finishText, finishTime and hasWeather keep their previous values.
        if (TimeUtils.isUndefined(firstInterval.start) || TimeUtils.isUndefined(prevInterval.end)) {
            severe("ForecastWeather.update(), start or end time is missing")
        } else {
            // timeRange spans the first start to the last end, 10:00–16:00 in the example above.
            // finishTime is parsed from the intervals object's own "finish", not from the last
            // entry's.
            timeRange = DateRange(firstInterval.start, prevInterval.end)
            finishText = JsonUtils.getString(intervalsDesc, "finish")
            finishTime = TimeUtils.parseDateTime(finishText)
            hasWeather = true
        }
    }


    /**
     * Reuses the pooled WeatherPeriod at usedRecords with its next link cleared, or allocates one
     * and adds it to the pool; either way usedRecords grows by one.
     */
    private fun obtainRecord(): WeatherPeriod {
        val record: WeatherPeriod = if (usedRecords < recordPool.size) {
            recordPool[usedRecords].also { it.next = null }
        } else {
            WeatherPeriod().also { recordPool.add(it) }
        }
        usedRecords++
        return record
    }

    /**
     * A missing "start" throws with the entry JSON in the message, which aborts parsing of the
     * whole array.
     */
    private fun parseInterval(json: JsonObject): WeatherPeriod {
        val wr = obtainRecord()
        val startText = JsonUtils.getString(json, "start") ?: throw RuntimeException(
            "start missing, n...\n" + JsonUtils.encodeOrNullLiteral(json))
        wr.start = TimeUtils.parseDateTime(startText)
        wr.data.updateFrom(json)
        // Fill precipitation rate and, if absent, intensity from the given amount
        val skyPrecipitation = JsonUtils.getObject(json, "sky/precipitation")
        if(skyPrecipitation != null) {
            val modelRate = wr.data.sky.precipitation
            val modelData = JsonUtils.getObject(skyPrecipitation, "amount")
            // The string check skips a missing value and the NaN check skips an unreadable one. An
            // amount of 2.5 sets rate to 2.5 and fills intensity from it only when none was given.
            if(modelData != null && JsonUtils.getString(modelData, "value") != null) {
                val v = JsonUtils.getFloat(modelData, "value")
                if(!v.isNaN()) {
                    if(modelRate.intensity == null) {
                        modelRate.intensity = WeatherFormatter.precipitationIntensity(v)
                    }
                    modelRate.rate = v
                }
            }

        }
        wr.data.notifyIfChanged()
        return wr
    }

    fun setUrl(p: String?) { this.url = p }

    override fun toString(): String {
        // The printed hasWeather reflects whether intervals is non-empty, not the inherited
        // hasWeather flag.
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, hasWeather=${intervals.isNotEmpty()}"
    }
}
