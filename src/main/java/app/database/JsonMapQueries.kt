/*
 * Stores and fetches JSON strings keyed by id in the json_map table. selectJson wraps queryJson,
 * which builds a JsonMapQuery bound to one id; insertJson upserts a row and then notifies json_map
 * listeners, so any live JsonMapQuery re-executes and sees the new value.
 */
package app.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class JsonMapQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  fun selectJson(id: String): Query<JsonMap> = queryJson(id) { id_, json ->
    JsonMap(
      id_,
      json
    )
  }

  fun <T : Any> queryJson(id: String, mapper: (id: String, json: String) -> T): Query<T> =
      JsonMapQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  fun insertJson(id: String, json: String) {
    driver.execute(-818840608, """
        |INSERT OR REPLACE INTO json_map(
        |    id,
        |    json
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
      bindString(0, id)
      bindString(1, json)
    }
    notifyQueries(-818840608) { emit -> emit("json_map") }
  }

  /**
   * A plain Query cannot carry a parameter, so this one keeps the id and binds it on every
   * execute; it listens on the whole json_map table, so a write under any id re-runs it.
   */
  private inner class JsonMapQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("json_map", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("json_map", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(407682959, """SELECT json_map.id, json_map.json FROM json_map WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "JsonMap.sq:get"
  }
}
