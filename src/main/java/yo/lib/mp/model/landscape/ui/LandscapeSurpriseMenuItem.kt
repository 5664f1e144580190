package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject

import app.json.JsonUtils

class LandscapeSurpriseMenuItem {
  lateinit var id: String
  lateinit var label: String
  var emoji: String? = null

  fun readJson(json: JsonObject) {
    id = JsonUtils.getString(json, "id") as String
    label = JsonUtils.getString(json, "label") as String
    // Although emoji is nullable, the cast throws when "emoji" is absent, so every item needs one.
    emoji = JsonUtils.getString(json, "emoji") as String
  }
}
