/*
 * Holds the stored settings of one app widget: its id, provider id, location id, scale, text size
 * mode and whether controls are shown. writeToMap and fromJson convert it to and from a JSON map,
 * and clone copies all six fields into a new instance.
 */
package yo.widget

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.location2.GeoIdUtils

class WidgetInfo(
     /**
     * App widget id.
     */
    @JvmField
    var widgetId:
          Int,

          @JvmField var providerId: Int,

          @JvmField var locationId: String) : Cloneable {

    @JvmField
    var scale = 0f

    /** 1 fits the temperature text to the widget's width. */
    var textSizeMode = 0

    private var showControls = true

    fun isShowControls(): Boolean {
        return showControls
    }

    fun setShowControls(value: Boolean) {
        showControls = value
    }

    fun writeToMap(destMap: MutableMap<String, JsonElement>) {
        // A location id that strips to an empty string fails with IllegalArgumentException. scale
        // and textSizeMode are not written, so reading the map back through fromJson leaves them
        // at 0.
        require("" != GeoIdUtils.requireStrippedId(locationId)) { "locationId is an empty string" }
        JsonUtils.putString(destMap, "id", "" + widgetId)
        JsonUtils.putInt(destMap, "providerId", providerId)
        JsonUtils.putString(destMap, "locationId", locationId)
        JsonUtils.putBoolean(destMap, "showControls", showControls)
    }

    public override fun clone(): Any {
        val result = WidgetInfo(widgetId, providerId, locationId)
        result.scale = scale
        result.showControls = showControls
        result.textSizeMode = textSizeMode
        return result
    }

    override fun toString(): String {
        return "id=$widgetId, providerId=$providerId, locationId=$locationId"
    }

    companion object {
        fun fromJson(json: JsonObject?): WidgetInfo {
            // Missing keys fall back to -1 for the id and providerId and to "#home" for the
            // location.
            val id = JsonUtils.getIntOr(json, "id", -1)
            val providerId = JsonUtils.getIntOr(json, "providerId", -1)
            val locationId = checkNotNull(JsonUtils.getStringOr(json, "locationId", "#home"))
            // showControls defaults to true except for providerId 3. With a null json it is not
            // applied, and the field keeps its own default of true.
            val showControls = JsonUtils.getBoolean(json, "showControls", 3 != providerId)
            val widgetInfo = WidgetInfo(id, providerId, locationId)
            if (json != null) {
                widgetInfo.setShowControls(showControls)
            }
            return widgetInfo
        }
    }
}
