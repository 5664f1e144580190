/*
 * Exposes one boolean flag stored under key id inside a landscape's custom JSON, and re-reads that
 * JSON on every get.
 */
package yo.lib.mp.model.landscape.ui

import app.json.JsonUtils

import kotlinx.serialization.json.JsonObject

import yo.lib.mp.model.landscape.LandscapeInfo

class CustomJsonBooleanRepo(
  val info: LandscapeInfo,
  val id: String,
  val default: Boolean,
) : BooleanRepo {
  override var b: Boolean
    get() = JsonUtils.getBoolean(info.getCustomJson(), id, default)
    set(value) {
      val customJson = info.getCustomJson()
      val map = JsonUtils.toMap(customJson)
      // Changing a map copy leaves the info untouched until the rebuilt JsonObject is set and
      // apply() is called.
      JsonUtils.putBooleanIfDiffers(map, id, value, default)
      info.setCustomJson(JsonObject(map))
      info.apply()
    }
}
