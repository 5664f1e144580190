/*
 * Persists landscape rows of eighteen columns through a SqlDriver. selectAllLandscapes maps every
 * row into Landscape via queryLandscapes, sorted by landscape_id; insertLandscape upserts a full
 * row and deleteLandscape removes one by id. Both writes notify listeners of the landscape table
 * afterwards, so queries built by queryLandscapes re-run and pick up the change. Column order in
 * the SELECT, the cursor indexes, the INSERT column list and the bind indexes must all agree.
 */
package app.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver

class LandscapeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  fun selectAllLandscapes(): Query<Landscape> = queryLandscapes { landscape_id, is_new, is_notified, like_status, is_reload_pending, timestamp, portrait_info, landscape_info, files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp, server_json, views_json, custom_json, is_rewarded_trial, open_counter, server_version_check_timestamp ->
    Landscape(
      landscape_id,
      is_new,
      is_notified,
      like_status,
      is_reload_pending,
      timestamp,
      portrait_info,
      landscape_info,
      files_expiration_gmt,
      trial_days_counter,
      is_trial_day_notification_pending,
      trial_timestamp,
      server_json,
      views_json,
      custom_json,
      is_rewarded_trial,
      open_counter,
      server_version_check_timestamp
    )
  }

  /**
   * Cursor index n is the nth column of the SELECT: indexes 5, 6, 7, 12, 13 and 14 (timestamp,
   * portrait_info, landscape_info, server_json, views_json, custom_json) are read without !! and
   * may be null, while a NULL in any other column throws NullPointerException when the row is
   * mapped.
   */
  fun <T : Any> queryLandscapes(mapper: (
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long
  ) -> T): Query<T> = Query(-382552839, arrayOf("landscape"), driver, "Landscape.sq", "getAll", """
  |SELECT landscape.landscape_id, landscape.is_new, landscape.is_notified, landscape.like_status, landscape.is_reload_pending, landscape.timestamp, landscape.portrait_info, landscape.landscape_info, landscape.files_expiration_gmt, landscape.trial_days_counter, landscape.is_trial_day_notification_pending, landscape.trial_timestamp, landscape.server_json, landscape.views_json, landscape.custom_json, landscape.is_rewarded_trial, landscape.open_counter, landscape.server_version_check_timestamp
  |FROM landscape
  |ORDER BY landscape_id""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!
    )
  }

  /**
   * Deleting an id that has no row changes nothing, yet listeners are still notified and their
   * queries re-run.
   */
  fun deleteLandscape(landscape_id: String) {
    driver.execute(-468643783, """DELETE FROM landscape WHERE landscape_id = ?""", 1) {
      bindString(0, landscape_id)
    }
    notifyQueries(-468643783) { emit -> emit("landscape") }
  }

  fun insertLandscape(
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long,
  ) {
    // INSERT OR REPLACE makes this an upsert: a row conflicting on a unique key is removed and the
    // new one written in its place, so every column is overwritten and callers must pass the full
    // row, not only changed fields. The argument 18 is the parameter count and must equal the
    // number of placeholders.
    driver.execute(-316977849, """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter,
        |    server_version_check_timestamp
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
        |)
        """.trimMargin(), 18) {
      // Bind indexes are zero-based and follow the column list, so index 0 fills landscape_id and
      // index 17 fills server_version_check_timestamp.
      bindString(0, landscape_id)
      bindLong(1, is_new)
      bindLong(2, is_notified)
      bindLong(3, like_status)
      bindLong(4, is_reload_pending)
      // bindLong and bindString accept null here, storing SQL NULL for the nullable columns.
      bindLong(5, timestamp)
      bindString(6, portrait_info)
      bindString(7, landscape_info)
      bindLong(8, files_expiration_gmt)
      bindLong(9, trial_days_counter)
      bindLong(10, is_trial_day_notification_pending)
      bindLong(11, trial_timestamp)
      bindString(12, server_json)
      bindString(13, views_json)
      bindString(14, custom_json)
      bindLong(15, is_rewarded_trial)
      bindLong(16, open_counter)
      bindLong(17, server_version_check_timestamp)
    }
    // Notifying only after execute returns means listeners re-query a table that already holds the
    // new row.
    notifyQueries(-316977849) { emit -> emit("landscape") }
  }
}
