/*
 * Keeps a showcase record in the landscape_showcase table. selectShowcase reads at most one row
 * through queryShowcase because of LIMIT 1; insertShowcase upserts a row and deleteShowcase clears
 * the whole table, each notifying listeners so live showcase queries re-run.
 */
package app.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver

class LandscapeShowcaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  fun selectShowcase(): Query<LandscapeShowcase> = queryShowcase { id, timestamp, group_count, is_first_load, version_check_timestamp, server_json ->
    LandscapeShowcase(
      id,
      timestamp,
      group_count,
      is_first_load,
      version_check_timestamp,
      server_json
    )
  }

  /**
   * On an empty table the query yields no rows; only server_json, index 5, is read as nullable,
   * and a NULL in any other column throws NullPointerException at the !!.
   */
  fun <T : Any> queryShowcase(mapper: (
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?
  ) -> T): Query<T> = Query(-1158781976, arrayOf("landscape_showcase"),
      driver, "LandscapeShowcase.sq", "getShowcase",
      """SELECT landscape_showcase.id, landscape_showcase.timestamp, landscape_showcase.group_count, landscape_showcase.is_first_load, landscape_showcase.version_check_timestamp, landscape_showcase.server_json FROM landscape_showcase ORDER BY 'id' LIMIT 1""")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * The DELETE has no WHERE, so every row goes at once; listeners of landscape_group are notified
   * as well, so queries on that table re-run even though the statement names only
   * landscape_showcase.
   */
  fun deleteShowcase() {
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    notifyQueries(1341037563) { emit ->
      emit("landscape_group")
      emit("landscape_showcase")
    }
  }

  fun insertShowcase(
    id: Long,
    timestamp: String,
    group_count: Long,
    is_first_load: Long,
    version_check_timestamp: Long,
    server_json: String?,
  ) {
    driver.execute(-1631238956, """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id,
        |    timestamp,
        |    group_count,
        |    is_first_load,
        |    version_check_timestamp,
        |    server_json
        |) VALUES(
        |    ?,?,?,?,?,?
        |)
        """.trimMargin(), 6) {
      bindLong(0, id)
      bindString(1, timestamp)
      bindLong(2, group_count)
      bindLong(3, is_first_load)
      bindLong(4, version_check_timestamp)
      bindString(5, server_json)
    }
    notifyQueries(-1631238956) { emit -> emit("landscape_showcase") }
  }
}
