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
    // Emoji is optional and stays null when "emoji" is absent.
    emoji = JsonUtils.getString(json, "emoji") as String?
  }
}
