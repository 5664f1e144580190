/*
 * Stores locations as an id plus a JSON string. It offers a sorted list of all rows that can be
 * observed, an upsert, a delete, and a one-off lookup by id. Each write notifies on "location" so
 * list queries refresh, while the by-id lookup is an ExecutableQuery that runs each time it is
 * executed and does not register for change notices.
 */
package app.database

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class LocationQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Rows are ordered by locationId, and a NULL column throws at the !! rather than reaching the
     * mapper.
     */
    fun <T : Any> allLocations(mapper: (locationId: String, json: String) -> T): Query<T> {
        return Query(671383049, arrayOf("location"), driver, "Location.sq", "getAll", "SELECT location.locationId, location.json\nFROM location\nORDER BY locationId") { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }
    }

    fun allLocations(): Query<Location2> {
        return allLocations { locationId: String, json: String ->
            Location2(
                locationId,
                json
            )
        }
    }

    /**
     * If locationId already exists, the row is replaced, so calling this again with new json
     * updates it.
     */
    fun insertLocation(locationId: String, json: String) {
        driver.execute(736958039, """
    |INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)
  """.trimMargin(), 2) {
            bindString(0, locationId)
            bindString(1, json)
        }
        notifyQueries(736958039) { emit ->
            emit("location")
        }
    }

    /**
     * Deleting an id that is not there removes nothing, but the table is still notified.
     */
    fun deleteLocation(locationId: String) {
        driver.execute(585292105,"DELETE FROM location WHERE locationId = ?", 1) {
            bindString(0, locationId)
        }
        notifyQueries(585292105) { emit ->
            emit("location")
        }
    }

    /**
     * This returns ExecutableQuery rather than Query, so callers get the result on demand but get
     * no change listener.
     */
    fun <T : Any> locationById(locationId: String, mapper: (locationId: String, json: String) -> T): ExecutableQuery<T> {
        return LocationByIdQuery(locationId) { cursor ->
            mapper(
                cursor.getString(0)!!,
                cursor.getString(1)!!
            )
        }
    }

    fun locationById(locationId: String): ExecutableQuery<Location2> {
        return locationById(locationId) { locationId2: String, json: String ->
            Location2(
                locationId2,
                json
            )
        }
    }

    /**
     * The class is inner so execute can use the enclosing driver. It keeps the id for binding at
     * run time.
     */
    private inner class LocationByIdQuery<out T : Any>(
        private val locationId: String,
        mapper: (cursor: SqlCursor) -> T
    ) : ExecutableQuery<T>(mapper) {
        /**
         * The statement and its single bind run again on every execute call, so each call reads
         * the current row.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            return driver.executeQuery(
                81334392,
                """SELECT location.locationId, location.json FROM location WHERE locationId = ?""",
                mapper,
                1
            ) {
                bindString(0, locationId)
            }
        }

        override fun toString(): String = "Location.sq:get"
    }
}
