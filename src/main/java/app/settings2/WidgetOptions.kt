/*
 * Stores widget settings under "widgets" by handing the whole JSON object to a WidgetInfos
 * instance on read and letting it fill the parent map on write.
 */
package app.settings2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase
import yo.widget.WidgetInfos

object WidgetOptions : OptionsBase("widgets") {
    val widget = WidgetInfos()

    override fun doReadJson(json: JsonObject?) {
        widget.fromJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widget.saveToMap(parent)
    }
}
