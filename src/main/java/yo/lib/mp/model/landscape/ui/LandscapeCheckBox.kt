package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject

import app.json.JsonUtils

/**
 * Checkbox control parsed from JSON; repo is not touched by readJson and must be assigned
 * elsewhere.
 */
class LandscapeCheckBox : LandscapeUiControl() {
  lateinit var label: String
  var default: Boolean = false
  var repo: BooleanRepo? = null

  override fun readJson(json: JsonObject) {
    super.readJson(json)
    // A missing "label" makes this cast fail, while "default" falls back to false.
    label = JsonUtils.getString(json, "label") as String
    default = JsonUtils.getBoolean(json, "default", false)
  }
}
