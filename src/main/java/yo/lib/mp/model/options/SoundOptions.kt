/*
 * Stores the sound volume under "volume" in the "sound" section, defaulting to VOLUME (0.5) when
 * missing, and reports changes through invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import yo.core.options.OptionsBase

object SoundOptions : OptionsBase("sound") {

	const val VOLUME = 0.5f

	var volume: Float = VOLUME
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	override fun doReadJson(json: JsonObject?) {
		volume = JsonUtils.getFloatOr(json, "volume", VOLUME)
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		JsonUtils.putFloat(parent, "volume", volume)
	}
}
