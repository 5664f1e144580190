/*
 * Keeps the "game" options section, whose only content is a nested "football" section registered
 * as its child. Football stores whether it was seen, whether its prize was granted, and a high
 * score. Each setter reports the old and new value to invalidateOnChange. Values are read with
 * false or 0 defaults and written under the same keys.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import yo.core.options.OptionsBase

object GameOptions : OptionsBase("game") {
	val football: Football = Football

	init {
		addChild(football)
	}

	object Football : OptionsBase("football") {
		var isSeen: Boolean = false
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var isPrizeGranted: Boolean = false
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var highScore: Long = 0
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		override fun doReadJson(json: JsonObject?) {
			isSeen = JsonUtils.getBoolean(json, "seen", false)
			isPrizeGranted = JsonUtils.getBoolean(json, "prizeGranted", false)
			highScore = JsonUtils.getLongOr(json, "highScore", 0)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBoolean(parent, "seen", isSeen)
			JsonUtils.putBoolean(parent, "prizeGranted", isPrizeGranted)
			JsonUtils.putLong(parent, "highScore", highScore)
		}
	}
}
