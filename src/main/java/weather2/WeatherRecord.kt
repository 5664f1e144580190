/*
 * Base class for one cached weather result: download timestamps kept as formatted strings, an
 * expiry age, an error, the station and whether a weather model is present. Subclasses supply the
 * weather model reading and writing and an empty instance used by clone. toJson writes extras and
 * the "weather" object only when hasWeather is set, then the common fields; readFrom reads them
 * back and also accepts the key "weatherModel". Freshness is checked two ways: isUpdated adds a
 * maximum age to the successful download time, and isExpired uses fixed windows per request type.
 * Every timestamp set goes through normalizeTime, which clamps future times to now.
 */
package weather2

import app.json.getIntOr
import app.json.getObject
import app.json.getString
import app.json.getStringOr
import app.json.putLong
import app.json.putString
import app.time.TimeUtils
import i5.RsErrorJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.RsError
import serial.asObject

abstract class WeatherRecord(locationId: String, requestId: String, providerId: String) {

    private var downloadTime: String? = null
    /**
     * isUpdated and isExpired use only this time; downloadTime plays no part in either.
     */
    private var successfulDownloadTime: String? = null
    /**
     * A value of -1 selects the 30 minute default in computeMaxAge; any other value gets 65
     * seconds added.
     */
    var expireAgeSec:Long = 0
    var locationId:String = locationId
        private set
    var requestId:String = requestId
    var isLoaded:Boolean = false
    val providerId:String = providerId
    var error:RsError? = null
    var stationId:String? = null
    var stationName:String? = null
    /**
     * fillMap writes weather data only when this is true, and readFrom sets it from whether a
     * weather object was present.
     */
    @JvmField
    var hasWeather:Boolean = false

    protected abstract fun readWeatherModel(json: JsonObject?)

    abstract fun writeWeatherModel(map: MutableMap<String, JsonElement>)

    /**
     * clone uses this to get a fresh instance of the same subclass.
     */
    protected abstract fun createEmpty(): WeatherRecord

    open fun writeExtra(map: MutableMap<String, JsonElement>) {
    }

    open fun readExtra(json: JsonObject?) {
    }

    companion object {

        fun formatTime(t:Long):String {
            return TimeUtils.formatTimeOrUnknown(t)
        }
    }

    fun getDownloadTime():String? {
        return downloadTime
    }

    /**
     * A null or empty time gives 0, meaning never downloaded.
     */
    fun getDownloadTimeMillis():Long {
        val time = downloadTime
        return if (time != null && time != "") {
            TimeUtils.parseDateTime(time)
        } else {
            0
        }
    }

    /** When the record was downloaded, GMT milliseconds (0 when never). */
    val timestampMillis: Long
        get() = getDownloadTimeMillis()

    // effective max age in seconds
    fun getEffectiveExpireAgeSec():Long {
        return computeMaxAge(expireAgeSec)
    }

    /**
     * For example, -1 gives 1800 seconds and 600 gives 665.
     */
    private fun computeMaxAge(maxAgeParameter:Long):Long {
        return if (maxAgeParameter == -1L) {
            30 * 60L // 30 minutes default
        } else if (maxAgeParameter == -1L) {
            30 * 60L
        } else {
            maxAgeParameter + 65
        }
    }

    private fun getSuccessfulDownloadMillis():Long {
        val time = successfulDownloadTime

        return if (time != null && time != "") {
            TimeUtils.parseDateTime(time)
        } else {
            0
        }
    }

    /**
     * A maxAgeSec of -1 falls back to expireAgeSec. For example, with expireAgeSec 600 and a
     * successful download at time T, the result is T + 665000; with no successful download it is
     * 0.
     */
    private fun computeExpireTime(maxAgeSec:Long):Long {
        // return expire time in millis
        val maxAgeSecEffective = if (maxAgeSec == -1L) {
            expireAgeSec
        } else {
            maxAgeSec
        }

        val stamp = successfulDownloadTime ?: return 0L

        return TimeUtils.parseDateTime(stamp) + computeMaxAge(maxAgeSecEffective) * 1000
    }

    // checks whether the record was downloaded within maxAgeSec
    // using -1 for maxAgeSec checks the expire age
    @JvmOverloads
    fun isUpdated(maxAgeSec:Long = -1):Boolean {
        val expireTime = computeExpireTime(maxAgeSec)
        if (TimeUtils.isUndefined(expireTime)) {
            return false
        }

        val now = TimeUtils.now()
        // A check made exactly at the expire time still counts as updated.
        val isValid = now <= expireTime
        return isValid
    }

    // isUpdated() with the expire age
    fun isUpToDate():Boolean {
        return isUpdated()
    }

    fun isExpired():Boolean {
        val now = TimeUtils.now()
        val lastSuccessMillis = getSuccessfulDownloadMillis()
        if (lastSuccessMillis == 0L) {
            // no download ever
            return true
        }

        // The windows are fixed and ignore expireAgeSec: a success two hours ago makes a "current"
        // record expired but not a "forecast" one.
        val expireMillis = when(requestId) {
            "current" -> 3600_000L
            "forecast" -> 8*3600_000L
            "nowcasting" -> 8*3600_000L
            else -> error("Unexpected requestId=$requestId")

        }
        return (now - lastSuccessMillis) > expireMillis
    }

    private fun fillMap(map:MutableMap<String,JsonElement>) {
        // Without weather, only the common fields are written, and writeExtra is skipped too.
        if (hasWeather) {
            writeExtra(map)
            val weatherMap = LinkedHashMap<String,JsonElement>()
            writeWeatherModel(weatherMap)
            map["weather"] = JsonObject(weatherMap)
        }
        putCommonFields(map)
    }

    private fun putCommonFields(map:MutableMap<String,JsonElement>) {
        map.putString("locationId", locationId)
        map.putString("requestId", requestId)
        map.putString("successfulDownloadTime", successfulDownloadTime)
        map.putString("downloadTime", downloadTime)
        map.putLong("expireAgeSec", expireAgeSec)
        this.error?.let {
            val errorMap = LinkedHashMap<String,JsonElement>()
            RsErrorJson.write(it, errorMap)
            map["error"] = JsonObject(errorMap)
        }
        map.putString("stationId", stationId)
    }

    fun loadWeather(json:JsonObject?) {
        readWeatherModel(json)
    }

    fun readFrom(json:JsonObject?) {
        // A null json gives "" for both ids, which then takes the unexpected-requestId branch
        // below.
        this.locationId = json.getStringOr("locationId", "")
        this.requestId = json.getStringOr("requestId", "")
        // On an unknown id the error is logged and reading stops, but locationId and requestId
        // have already been overwritten.
        if (requestId != "current" && requestId != "forecast" && requestId != "nowcasting") {
            Logger.setValue("requestId", requestId)
            Logger.logException(IllegalStateException("unexpected requestId"))
            return
        }
        readExtra(json)
        // The key "weather" takes precedence; "weatherModel" is read only when it is absent.
        val weatherModel = json?.get("weather")?.asObject() ?: json?.get("weatherModel")?.asObject()
        hasWeather = weatherModel != null
        if (weatherModel != null) {
            loadWeather(weatherModel)
        }
        val rawSuccessfulDownloadTime = json.getString("successfulDownloadTime")
        // Both times pass through normalizeTime, so a stored time in the future is replaced by the
        // current time.
        setSuccessfulDownloadTime(rawSuccessfulDownloadTime)
        setDownloadTime(json.getString("downloadTime"))
        // Read as an int and widened, with 0 when absent.
        expireAgeSec = json.getIntOr("expireAgeSec", 0).toLong()
        val errorJson = json.getObject("error")
        // When the JSON has no error object, any error already on the record is kept.
        if (errorJson != null) {
            error = RsErrorJson.read(errorJson)
        }
        stationId = json.getString("stationId")
    }

    fun toJson():JsonObject {
        val map = LinkedHashMap<String,JsonElement>()
        fillMap(map)
        return JsonObject(map)
    }

    // causes normalizeTime(time)
    private fun setDownloadTime(time:String?) {
        downloadTime = normalizeTime(time)
    }

    fun setDownloadTimeMillis(t:Long) {
        val time = formatTime(t)
        setDownloadTime(time)
    }

    fun setSuccessfulDownloadMillis(t:Long) {
        val time = formatTime(t)
        setSuccessfulDownloadTime(time)
    }

    // causes normalizeTime()
    private fun setSuccessfulDownloadTime(time:String?) {
        successfulDownloadTime = normalizeTime(time)
    }

    /**
     * Null or empty input is returned as given. For example, with now at 1000000 ms, a time that
     * parses to 1000500 is kept, and one that parses to 1002000 is replaced by the formatted
     * current time.
     */
    private fun normalizeTime(time:String?):String? {
        // catch invalid time and correct
        val timeNow = TimeUtils.now()
        val t = if (time == null || time == "") {
            0
        } else {
            TimeUtils.parseDateTime(time)
        }
        // allow 1000 millis difference
        if (t != 0L && t > timeNow + 1000) {
            // use local time as fix
            return formatTime(timeNow)
        } else {
            return time
        }
    }

    // clone the record
    fun clone():Any {
        // Only timestamps, expireAgeSec, error, stationId and hasWeather are copied; the ids,
        // stationName, isLoaded and the weather model are whatever createEmpty gives, and the
        // error object is shared, not duplicated.
        val p = this.createEmpty()
        // Copied through the setters, so the times are normalized again against the current clock.
        p.setDownloadTime(downloadTime)
        p.setSuccessfulDownloadTime(successfulDownloadTime)
        p.expireAgeSec = this.expireAgeSec
        p.error = this.error
        p.stationId = this.stationId
        p.hasWeather = this.hasWeather
        return p
    }

}
