package yo.core.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The "geoLocation" section: the id of the chosen location service, or null for the default. */
object GeoLocationOptions : OptionsBase("geoLocation") {
    private var serviceId: String? = null

    @JvmStatic
    fun getServiceId(): String? = serviceId

    @JvmStatic
    fun setServiceId(value: String?) {
        invalidateOnChange(serviceId, value)
        serviceId = value
    }

    override fun doReadJson(json: JsonObject?) {
        serviceId = JsonUtils.getString(json, "serviceId")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putString(parent, "serviceId", serviceId)
    }
}
