package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Turns a JSON array of objects into surprise-menu items, kept in array order.
 */
class LandscapeSurpriseMenuUi {
  val children = mutableListOf<LandscapeSurpriseMenuItem>()

  fun readJson(jsonArray: JsonArray) {
    // Each item must be a JSON object or the cast throws; repeated calls append to children.
    for (item in jsonArray) {
      val obj = item as JsonObject
      val child = LandscapeSurpriseMenuItem()
      child.readJson(obj)
      children.add(child)
    }
  }
}
