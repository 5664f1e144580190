/*
 * Downloads place suggestions for a query as JSON and, after a successful finish, turns the
 * top-level array into GeoSuggestion objects. A response that is not an array is logged with its
 * body and URL and leaves suggestions null. Entries without geoname_id are skipped, and a missing
 * value or name becomes "?".
 */
package app.location2

import debug.DebugFlags
import app.json.JsonDownloadTask
import app.json.JsonUtils
import app.analytics.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.print
import rs.core.task.TaskEvent

class GeoSuggestTask(private val query: String) : JsonDownloadTask(SuggestUrls.build(query)) {

    /**
     * Stays null until a successful parse, and an empty array gives an empty result rather than
     * null.
     */
    var suggestions: Array<GeoSuggestion>? = null
        private set

    override fun doFinish(event: TaskEvent) {
        if (!isSuccess) return

        val rootElt = jsonElement
        val array = rootElt as? JsonArray
        if (array == null) {
            Logger.put("debugData", debugText)
            Logger.put("url", url)
            Logger.recordException(IllegalStateException("Not JsonArray"))
            return
        }

        print("onSuggestionsLoadFinish: size=${array.size}")

        val out = ArrayList<GeoSuggestion>()

        for (i in 0 until array.size) {
            try {
                val item = array[i] as JsonObject

                val geonameId = JsonUtils.getString(item, "geoname_id") ?: continue
                val value = JsonUtils.getString(item, "value") ?: "?"
                val featureCode = JsonUtils.getString(item, "feature_code")

                val name = JsonUtils.getString(item, "name") ?: "?"

                val elt = GeoSuggestion(geonameId, value, name)
                elt.featureCode = featureCode

                out.add(elt)
            } catch (ex: Exception) {
                // With debug flags on, a malformed entry throws. Otherwise parsing stops at that
                // entry and keeps the suggestions read so far.
                if (DebugFlags.enabled) throw IllegalStateException("searchUrl=" + url, ex)
                break
            }
        }

        suggestions = out.toTypedArray()
    }

    class GeoSuggestion(val geonameId: String, val displayValue: String, private val displayName: String) {
        var featureCode: String? = null
    }
}
