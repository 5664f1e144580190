/*
 * Holds the first home id and the provider ids for the "current" and "forecast" requests, read
 * from and written to JSON. Factory.create returns null when the JSON object or its firstHomeId is
 * missing. setProviderId accepts only ids listed in WeatherRequest.requestIds. It calls
 * AppSettings.onChange only when the stored value actually changes.
 */
package app.weather2

import app.json.JsonUtils
import app.analytics.Logger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class HomeProviderSettings(private val host: AppSettings, val firstHomeId: String?) {
    /**
     * Keyed by request id ("current" or "forecast"). A value may be null when the JSON lacks the
     * provider id or it was cleared.
     */
    private val providerIds = HashMap<String, String?>()

    init {
        checkNotNull(firstHomeId) { "firstHomeId is null" }
    }

    private fun refreshHost() {
        AppSettings.onChange()
    }

    internal fun parseProviders(obj: JsonObject) {
        providerIds["current"] = JsonUtils.getString(obj, "currentProviderId")
        providerIds["forecast"] = JsonUtils.getString(obj, "forecastProviderId")
    }

    fun getProviderId(requestId: String): String? {
        if (requestId !in WeatherRequest.requestIds) throw IllegalStateException("Unexpected requestId=$requestId")
        return providerIds[requestId]
    }

    fun setProviderId(requestId: String, s: String?) {
        if (requestId !in WeatherRequest.requestIds) throw IllegalStateException("Unexpected requestId=$requestId")
        // Setting the same value again returns early, so AppSettings.onChange is not triggered
        // without a change.
        if (getProviderId(requestId) == s) return
        providerIds[requestId] = s
        refreshHost()
    }


    /**
     * The provider keys are written even when their ids are null, so the output mirrors what
     * parseProviders reads back.
     */
    fun fillMap(dst: MutableMap<String, JsonElement>) {
        val homeId = checkNotNull(firstHomeId) { "myFirstHomeId is null" }
        JsonUtils.putString(dst, "firstHomeId", homeId)
        JsonUtils.putString(dst, "currentProviderId", providerIds["current"])
        JsonUtils.putString(dst, "forecastProviderId", providerIds["forecast"])
    }

    companion object Factory {
        fun create(host: AppSettings, obj: JsonObject?): HomeProviderSettings? {
            if (obj == null) return null
            val firstHomeId = JsonUtils.getString(obj, "firstHomeId")
            if (firstHomeId == null) {
                val log = Logger
                // The whole offending object is logged before the exception is recorded, so the
                // bad input can be inspected.
                log.warn("json", JsonUtils.encodeOrNullLiteral(obj))
                log.recordException(IllegalStateException("firstHomeId missing"))
                return null
            }
            val settings = HomeProviderSettings(host, firstHomeId)
            settings.parseProviders(obj)
            return settings
        }
    }
}
