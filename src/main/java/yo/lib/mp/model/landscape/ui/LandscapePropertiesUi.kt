package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import app.json.JsonUtils

/**
 * Builds control models from a JSON array of objects, dispatching on each object's "type" field.
 */
class LandscapePropertiesUi {
  val children = mutableListOf<LandscapeUiControl>()

  fun readJson(jsonArray: JsonArray) {
    // Items whose type is not "checkBox" are skipped; items that are not objects fail the cast;
    // children is appended, never cleared.
    for (item in jsonArray) {
      val obj = item as JsonObject
      val type = JsonUtils.getString(obj, "type")
      when (type) {
        "checkBox" -> {
          val checkBox = LandscapeCheckBox()
          checkBox.readJson(obj)
          children.add(checkBox)
        }
      }
    }
  }
}
