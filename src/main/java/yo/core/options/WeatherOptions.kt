/*
 * Persists the weather options section by handing the JSON to AppSettings for restore and save.
 * After a read it calls invalidate() on each AppSettings change event.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ObjectEventListener
import app.weather2.AppSettings

object WeatherOptions : OptionsBase("weather") {
    private val invalidateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    override fun doReadJson(obj: JsonObject?) {
        AppSettings.restoreState(obj)
        // The listener is added only after the state is restored.
        AppSettings.changedEvents.addListenerNow(invalidateListener)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        AppSettings.saveState(parent)
    }
}
