/*
 * Migration task that stores the locationManager.random value from legacy JSON as the landscape
 * entry of the json map, encoding it to text and writing it inside a database transaction.
 */
package app.migration

import app.database.Database
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import rs.core.task.ScopedTask
import storage.DatabaseHolder
import runtime.Clock

internal class SaveRandomLocationTask(private val json: JsonObject?): ScopedTask(Clock.defaultScope()) {

    /**
     * Needed only when the JSON exists and has a locationManager node; random itself is not
     * checked here.
     */
    override fun doNeed(): Boolean {
        if(json==null) return false
        val locationManager = JsonUtils.getByPath(json,"locationManager") ?: return false
        return true
    }

    override fun doRun() {
        saveRandomLocation()
    }

    private fun saveRandomLocation() {
        val locationManager = JsonUtils.getByPath(json, "locationManager")
        val random = JsonUtils.getByPath(locationManager, "random")
        val strToSave = JsonUtils.encodeOrNullLiteral(random)
        val database = DatabaseHolder.database
        database.transaction {
            writeRandomLocation(database,strToSave)
        }
    }
    private fun writeRandomLocation(database: Database, strToSave: String) {
        val queries = database.landscapeQueries()
        queries.insertJson("landscape", strToSave)
    }

}
