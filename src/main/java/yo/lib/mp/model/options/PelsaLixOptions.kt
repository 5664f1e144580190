/*
 * Keeps the "pelsaLix" section as raw JSON text. doReadJson stores the whole object as a string,
 * and doWriteJson copies its entries back into the parent unchanged. Setting jsonString also
 * refreshes isWelcomeSeen and invalidates the section.
 */
package yo.lib.mp.model.options

import serial.JsonElements
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import app.analytics.Logger
import yo.core.options.OptionsBase

object PelsaLixOptions : OptionsBase("pelsaLix") {

	var isWelcomeSeen: Boolean = false

	var jsonString: String? = null
		set(value) {
			// The same string does nothing, so re-reading unchanged JSON neither reparses nor
			// invalidates.
			if (field == value) return
			field = value
			val r = checkNotNull(JsonUtils.parseCatching(value))
			val element = r.element
			// On a parse failure the new string stays stored and the exception is logged, while
			// isWelcomeSeen keeps its old value.
			if (element == null) {
				r.exception?.let { Logger.instance.recordException(it) }
				return
			}
			isWelcomeSeen = JsonUtils.getBoolean(element, "welcomeSeen", false)
			invalidate()
		}

	override fun doReadJson(json: JsonObject?) {
		this.jsonString = json?.let { JsonUtils.encodeToString(it) }
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		// Nothing is written while no JSON has been read.
		val jsonString = this.jsonString ?: return
		for ((key, value) in JsonElements.asObject(JsonUtils.parseElement(jsonString))) {
			parent[key] = value
		}
	}
}
