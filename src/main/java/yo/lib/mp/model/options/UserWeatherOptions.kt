/*
 * Keeps the user weather-report options: a report count, how long reported weather is kept (15 *
 * 60 * 1000 = 900000 ms by default), and a report-button flag that remembers whether it was ever
 * set.
 */
package yo.lib.mp.model.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase

object UserWeatherOptions: OptionsBase("userWeather") {
    private const val KEEP_WEATHER_MS: Long = 15 * 60 * 1000
    var reportCount: Long = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }
    var keepWeatherMs: Long = KEEP_WEATHER_MS
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    private var isReportButtonVisibleSet = false
    private var isReportButtonVisibleValue = false
    var isReportButtonVisible: Boolean
        get() = isReportButtonVisibleValue
        set(value) {
            // An unchanged value is skipped only once set; an unset false still shows the button.
            if (isReportButtonVisibleSet && isReportButtonVisible == value) return
            isReportButtonVisibleSet = true
            isReportButtonVisibleValue = value
            invalidate()
        }

    /**
     * Reports true until a value has been set or read, so an unset button shows even though the
     * raw value is false.
     */
    val isReportButtonVisibleForUi: Boolean
        get() = if (isReportButtonVisibleSet) isReportButtonVisible else true


    override fun doReadJson(json: JsonObject?) {
        // Backing fields are assigned directly, so this read skips invalidate and marks the flag
        // set only when the key exists; a null json leaves it unset.
        isReportButtonVisibleValue = JsonUtils.getBoolean(json, "showReportButton", false)
        isReportButtonVisibleSet = json?.containsKey("showReportButton") == true
        keepWeatherMs = JsonUtils.getLongOr(json, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonUtils.getLongOr(json, "reportCount", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Omitting the key while the flag is unset keeps it unset across a write and a later read.
        if (isReportButtonVisibleSet) {
            JsonUtils.putBoolean(parent, "showReportButton", isReportButtonVisibleValue)
        }
        JsonUtils.putLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonUtils.putLong(parent, "reportCount", reportCount)
    }
}
