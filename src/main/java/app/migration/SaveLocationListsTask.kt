/*
 * Migration task that moves the favorite and recent location lists from legacy JSON into the json
 * map store under the location key. doRun copies the favoriteLocations object's keys to the top
 * level, nests recentLocations under its own key and writes the combined object in one
 * transaction.
 */
package app.migration

import app.database.JsonMapQueries
import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.task.ScopedTask
import storage.DatabaseHolder
import runtime.Clock

internal class SaveLocationListsTask(
    private val json: JsonObject?
) : ScopedTask(Clock.defaultScope()) {

    /**
     * The task runs when at least one of the two lists is present.
     */
    override fun doNeed(): Boolean {
        val favoriteLocations = JsonUtils.getByPath(json, "favoriteLocations")
        val recentLocations = JsonUtils.getByPath(json, "recentLocations")
        return favoriteLocations!=null || recentLocations!=null
    }

    override fun doRun() {
        val properties = LinkedHashMap<String,JsonElement>()

        val favoriteLocations = JsonUtils.getByPath(json, "favoriteLocations")
        if(favoriteLocations!=null) {
            // Encoding and then parsing again turns the element into an object whose entries are
            // copied one by one to the top level.
            JsonUtils.parseObject(JsonUtils.encodeOrNullLiteral(favoriteLocations)).forEach{
                properties[it.key] = it.value
            }
        }
        val recentLocations = JsonUtils.getByPath(json, "recentLocations")
        if(recentLocations!=null) {
            JsonUtils.putObject(properties, "recentLocations", JsonUtils.parseObject(JsonUtils.encodeOrNullLiteral(recentLocations)))
        }

        val strToSave = JsonUtils.encodeOrNullLiteral(JsonObject(properties))
        val queries = DatabaseHolder.database.landscapeQueries()
        queries.transaction {
            // A rollback is logged as an exception so unsaved properties get reported; nothing
            // runs after commit.
            afterRollback {
                Logger.logException(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
            }
            afterCommit {
            }
            saveLocation(queries,strToSave)
        }
    }
    private fun saveLocation(
        queries: JsonMapQueries,
        strToSave: String
    ) {
        queries.insertJson("location", strToSave)
    }

}
