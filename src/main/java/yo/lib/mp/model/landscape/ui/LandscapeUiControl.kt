package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject

import app.json.JsonUtils

/**
 * Base for JSON-defined controls; subclasses call super.readJson first, then read their own
 * fields.
 */
abstract class LandscapeUiControl {
  lateinit var id: String
  var development: Boolean = false
  open fun readJson(json: JsonObject) {
    // "id" is required here, while "development" defaults to false.
    id = JsonUtils.getString(json, "id") as String
    development = JsonUtils.getBoolean(json, "development", false)
  }
}
