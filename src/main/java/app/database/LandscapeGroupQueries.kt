/*
 * Runs the SQL for the landscape_group table. Reads come back as observable Query objects. Each
 * write ends with notifyQueries on the table name, so those queries know to fetch again.
 */
package app.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class LandscapeGroupQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Columns are read in SELECT order, and the !! means a NULL in any column throws instead of
     * reaching the mapper.
     */
    fun <T : Any> allLandscapeGroups(mapper: (
        id: Long,
        group_id: Long,
        showcase_id: Long,
        server_json: String,
        local_json: String,
    ) -> T): Query<T> = Query(
        -214216744,
        arrayOf("landscape_group"),
        driver,
        "LandscapeGroup.sq",
        "getAll",
        "SELECT landscape_group.id, landscape_group.group_id, landscape_group.showcase_id, landscape_group.server_json, landscape_group.local_json FROM landscape_group ORDER BY id",
    ) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
        )
    }

    /**
     * This overload keeps the order by id and maps each row straight into LandscapeGroup.
     */
    fun allLandscapeGroups(): Query<LandscapeGroup> = allLandscapeGroups { id, group_id, showcase_id, server_json, local_json ->
        LandscapeGroup(
            id,
            group_id,
            showcase_id,
            server_json,
            local_json,
        )
    }

    fun insertLandscapeGroup(
        group_id: Long,
        showcase_id: Long,
        server_json: String,
        local_json: String,
    ) {
        // INSERT OR REPLACE means a row that clashes on a unique key is replaced rather than
        // rejected. id is not bound here.
        driver.execute(
            -148641754,
            """
    |INSERT OR REPLACE INTO landscape_group(
    |    group_id,
    |    showcase_id,
    |    server_json,
    |    local_json
    |) VALUES(
    |    ?,?,?,?
    |)
  """.trimMargin(),
            4,
        ) {
            // Bind indexes are zero-based and follow the order of the four placeholders.
            bindLong(0, group_id)
            bindLong(1, showcase_id)
            bindString(2, server_json)
            bindString(3, local_json)
        }
        // Emitting "landscape_group" marks queries on that table, such as allLandscapeGroups, as
        // changed, so their listeners re-run.
        notifyQueries(-148641754) { emit ->
            emit("landscape_group")
        }
    }

    fun deleteAll() {
        // The query takes no parameters, so the count is 0 and no binder is given.
        driver.execute(-49389719, "DELETE FROM landscape_group", 0)
        notifyQueries(-49389719) { emit ->
            emit("landscape_group")
        }
    }
}
