/*
 * Holds landscape depth settings that only readJson can change. Each setting falls back to its own
 * default when its key is absent, so a reread resets missing keys instead of keeping earlier
 * values. Example: JSON holding only farMeters 2000 yields near 300, far 2000, horizon 0, start
 * depth 1 and shift 5000.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class DepthInfo {

  var nearMeters = NEAR_METERS
    private set
  var farMeters = FAR_METERS
    private set
  var horizonMeters: Float = HORIZON_METERS
    private set

  var horizonStartDepth: Float = HORIZON_START_DEPTH
    private set

  var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
    private set

  fun readJson(json: JsonElement) {
    nearMeters = JsonUtils.getFloatOr(json, "nearMeters", NEAR_METERS)
    farMeters = JsonUtils.getFloatOr(json, "farMeters", FAR_METERS)
    horizonMeters = JsonUtils.getFloatOr(json, "horizonMeters", HORIZON_METERS)
    horizonStartDepth = JsonUtils.getFloatOr(json, "horizonStartDepth", HORIZON_START_DEPTH)
    horizonGraphShiftX = JsonUtils.getFloatOr(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
  }

  companion object {
    private const val NEAR_METERS = 300f
    private const val FAR_METERS = 1500f
    private const val HORIZON_METERS = 0f
    private const val HORIZON_START_DEPTH = 1f
    private const val HORIZON_GRAPH_SHIFT_X = 5000f
  }
}
