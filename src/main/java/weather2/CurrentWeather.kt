/*
 * Holds one current-conditions snapshot and an optional alert report for a location, and maps both
 * to and from JSON through the WeatherRecord hooks it overrides. readWeatherModel fills the
 * station name and momentWeather from a weather object and marks the record as having weather.
 * readExtra and writeExtra carry the alert report under the "alertReport" key, apart from the
 * weather model.
 */
package weather2

import app.json.JsonUtils
import app.weather.alert.AlertReport
import app.weather2.WeatherState
import app.analytics.Logger
import serial.asObject
import serial.asPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CurrentWeather(
    locationId: String,
    requestId: String,
    providerId: String
) : WeatherRecord(locationId, requestId, providerId) {

    @JvmField
    var momentWeather = WeatherState()
    var alertReport: AlertReport? = null
        private set

    /**
     * A null object clears any earlier report; a non-null one is parsed against this record's
     * locationId.
     */
    fun setAlertReport(json: JsonObject?) {
        this.alertReport = if (json != null)
            AlertReport.parse(locationId, json) else null
    }

    /**
     * The copy gets a cloned momentWeather, while the alert report reference is shared with this
     * record.
     */
    override fun createEmpty(): WeatherRecord {
        val copy = CurrentWeather(locationId, requestId, providerId)
        copy.momentWeather = this.momentWeather.clone() as WeatherState
        copy.alertReport = alertReport
        return copy
    }

    override fun writeExtra(map: MutableMap<String, JsonElement>) {
        alertReport?.writeTo(map, "alertReport")
    }

    override fun writeWeatherModel(map: MutableMap<String, JsonElement>) {
        momentWeather.writeTo(map)
    }

    override fun readExtra(json: JsonObject?) {
        setAlertReport(JsonUtils.getByPath(json, "alertReport")?.asObject())
    }

    override fun readWeatherModel(json: JsonObject?) {
        if (json == null) {
            return
        }
        // A current snapshot is not expected to carry intervals; if it does, the request id and
        // raw JSON are logged, but parsing still goes on.
        if ((json["intervals"]?.asObject()) != null) {
            Logger.put("requestId", requestId)
            Logger.put("jsonWeather", JsonUtils.encodeOrNullLiteral(json))
            Logger.recordException(IllegalStateException("Current weather includes intervals"))
        }
        // Station name is read from provider.id and becomes null when that path is absent,
        // replacing any earlier value.
        val stationName = json["provider"]?.asObject()
            ?.get("id")?.asPrimitive()?.content
        this.stationName = stationName
        momentWeather.updateFrom(json)
        hasWeather = true
    }

    override fun toString(): String {
        return "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId, have = ${momentWeather.hasData}"
    }


}
