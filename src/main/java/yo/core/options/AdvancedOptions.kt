/*
 * Keeps the time offset in memory. A missing key reads as 0, a 0 offset is not written, and the
 * setter passes old and new values to invalidateOnChange before it stores.
 */
package yo.core.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The "advanced" section: the time offset (minutes added to the system time; 0 = real time). */
object AdvancedOptions : OptionsBase("advanced") {
    private var timeOffset = 0

    @JvmStatic
    fun getTimeOffset(): Int = timeOffset

    @JvmStatic
    fun setTimeOffset(value: Int) {
        invalidateOnChange(timeOffset, value)
        timeOffset = value
    }

    override fun doReadJson(json: JsonObject?) {
        timeOffset = JsonUtils.getIntOr(json, "timeOffset", 0)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putIntIfDiffers(parent, "timeOffset", timeOffset, 0)
    }
}
