/*
 * Builds a weather query URL once, in the constructor, from the request, the server configuration
 * and a path token from a DownloadRecord, then handles the download through the doStart, onParsed
 * and doFinish hooks. onParsed ends the task with an error if the response is not a JSON object or
 * if its weather/updateTime value does not parse to a defined time. doStart and doFinish notify
 * AppSettings, and doFinish reports the outcome to the same DownloadRecord that supplied the
 * token.
 */
package app.weather2

import app.analytics.Analytics2
import app.json.JsonDownloadTask
import app.json.getObject
import app.json.getString
import app.locale.LocaleManager
import app.analytics.Logger
import text.StringUtils
import app.time.TimeUtils
import debug.DebugFlags
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.task.TaskEvent
import serial.asJsonObject
import server.DownloadRecord
import server.ServerConfig

class WeatherDownloadTask(request: WeatherRequest) : JsonDownloadTask() {

    val request: WeatherRequest = request
    /**
     * Declared above the init block so it already exists when the constructor asks it for the path
     * token.
     */
    private val reporter = DownloadRecord()
    private val logTag = "WeatherDownloadTask@" + hashCode()

    init {
        manual = request.expired
        // A token starting with '#' fails check with IllegalStateException and stops construction;
        // null is allowed and goes on to ServerConfig.buildServerPath.
        val path: String? = reporter.beginDomainCheck()
        check(path == null || !StringUtils.startsWith(path, "#"))
        url = composeUrl(request, path)
    }

    override fun onParsed() {
        log("doJsonComplete()")
        val element = checkNotNull(jsonElement)
        if (element !is JsonObject) {
            Logger.recordException(IllegalStateException("Not a json object"))
            errorFinish(RsError("error", LocaleManager.getString("Error"), "Not a json object"))
            return
        }
        val map = element.asJsonObject()
        val updateTimeString = map.getObject("weather/updateTime").getString("value")
        // The raw string and URL go to Logger before the exception so the report carries them;
        // debug builds throw instead of finishing with an error.
        if (TimeUtils.isUndefined(TimeUtils.parseDateTime(updateTimeString))) {
            Logger.setValue("updateTimeString", updateTimeString)
            Logger.setValue("url", url)
            val exception = IllegalStateException("updateTime missing")
            if (DebugFlags.isDebug) throw exception
            Logger.recordException(exception)
            errorFinish(RsError("error", LocaleManager.getString("Update error")))
            return
        }
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish()")
        // The base class handles the event first, so AppSettings and the reporter see isSuccess
        // and error as they stand afterwards.
        super.doFinish(e)
        AppSettings.onLoadTaskResult(this)
        reporter.onRequestFinished(isSuccess, this.error)
    }

    override fun doStart() {
        log("doStart(), url=" + this.url)
        AppSettings.onTaskStart(this)
        super.doStart()
    }

    override fun log(message: String) {
    }

    val responseJson: JsonElement?
        get() = jsonElement

    /** The downloaded text, kept in debug builds only. */
    val responseData: String
        get() = debugText ?: ""

    companion object {

        /**
         * Example: a 'forecast' request for location L with no provider, station, params or flags,
         * and version 0, gives '<server>?request=forecast&location=L&output=json&format=2',
         * followed by cidParam.
         */
        private fun composeUrl(request: WeatherRequest, sidParam: String?): String {
            // An id of exactly 'gn:' is only reported, and the URL is still built with it.
            if (request.resolvedId == "gn:") {
                val locationId = request.resolvedId
                Logger.setValue("locationId", locationId)
                Logger.recordException(IllegalArgumentException("unexpected locationId"))
            }
            var sb: StringBuilder
            val weatherServer = ServerConfig.buildServerPath(sidParam)
            sb = StringBuilder(weatherServer)
            sb.append("?")
            sb.append("request=").append(request.requestId)
            sb.append("&location=").append(request.resolvedId)
            val forecastProvider: String? = request.clientParam
            if (forecastProvider != null) {
                sb.append("&provider=").append(forecastProvider)
                // The exception is thrown after the provider is appended, so no URL is returned
                // for this pairing.
                if (request.requestId == "forecast" && "rallelix-nowcasting" == forecastProvider) {
                    throw IllegalStateException("nowcasting in forecast request")
                }
            }
            if (request.stationId != null) sb.append("&station=").append(request.stationId)
            // The flags are added to a copy, so the request is not changed; force_update and
            // no_cache replace any entry of the same name, and HashMap iteration leaves the order
            // of these pairs unspecified.
            val map = HashMap<String, String>()
            map.putAll(request.params)
            if (request.isIgnoreServerCache) map.put("force_update", "true")
            if (request.isValid) map.put("no_cache", Analytics2.nextId())
            for (entry in map.entries) {
                sb.append("&")
                    .append(entry.key).append("=").append(entry.value)
            }
            val serverParams = ServerConfig.params
            for (paramName in serverParams.names()) {
                val value = serverParams.valueOf(paramName)
                // A null value is written as a bare name, with no '='.
                sb.append(if (value != null) "&" + paramName + "=" + value else "&" + paramName)
            }
            val version = ServerConfig.version
            if (version != 0) sb.append("&version=").append(version)
            if (request.ignoreCache) sb.append("&background")
            val clientItemCode = request.clientItem
            if (clientItemCode != null) sb.append("&citem=").append(clientItemCode)
            // Also runs when version is 0, a case that appends no version pair.
            if (version < 4) sb.append("&output=json&format=2")
            if (request.expired) sb.append("&manual")
            val cidParam = ServerConfig.cidParam
            // Appended as is, with no '&' added here.
            sb.append(cidParam)
            return sb.toString()
        }
    }
}
