package yo.lib.mp.model.landscape.ui

import serial.JsonElements

import kotlinx.serialization.json.JsonArray

/**
 * Collects action id strings from a JSON array and keeps them in array order.
 */
class LandscapeActions {
  val ids = mutableListOf<String>()

  /**
   * Appends without clearing ids, so a second call adds duplicates; every item must be a JSON
   * primitive.
   */
  fun readJson(jsonArray: JsonArray) {
    for (item in jsonArray) {
      val id = JsonElements.asPrimitive(item).content
      ids.add(id)
    }
  }

  override fun toString(): String {
    return ids.toString()
  }
}
