/*
 * Persists the "license" section by passing JSON to YoModel.licenseManager, and invalidates this
 * section whenever the manager reports a change.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase
import yo.lib.mp.model.YoModel

object LicenseOptions : OptionsBase("license") {

	override fun doReadJson(json: JsonObject?) {
		val model = YoModel
		model.licenseManager.readJson(json)
		model.licenseManager.onChange.connectAction(onLicenseManagerChange)
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		YoModel.licenseManager.writeJson(parent)
	}

	/**
	 * Held as one lambda instance, so the same reference is connected to onChange.
	 */
	private val onLicenseManagerChange: () -> Unit = {
		invalidate()
	}
}
