/*
 * Persists the "billing" options section by passing JSON reads and writes through to
 * YoModel.billingModel; this object holds no fields of its own.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase
import yo.lib.mp.model.YoModel

object BillingOptions : OptionsBase("billing") {

	override fun doReadJson(json: JsonObject?) {
		YoModel.billingModel.readJson(json)
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		YoModel.billingModel.writeJson(parent)
	}
}
