/*
 * Reads and writes the appdata_files table: selectAllAppdataFiles maps every row to AppdataFile,
 * and insertAppdataFile upserts one path with its expiration string, then notifies table listeners
 * so live queries re-run.
 */
package app.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver

class AppdataFilesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  fun selectAllAppdataFiles(): Query<AppdataFile> = queryAppdataFiles { file_path, expiration_gmt ->
    AppdataFile(
      file_path,
      expiration_gmt
    )
  }

  /**
   * Columns are read by position, 0 for file_path and 1 for expiration_gmt, so the SELECT order
   * must match; a NULL in either column throws NullPointerException at the !!.
   */
  fun <T : Any> queryAppdataFiles(mapper: (
    file_path: String,
    expiration_gmt: String
  ) -> T): Query<T> = Query(-1086636032, arrayOf("appdata_files"), driver,
      "AppdataFiles.sq", "getAll",
      """
  |SELECT appdata_files.file_path, appdata_files.expiration_gmt
  |FROM appdata_files""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  fun insertAppdataFile(file_path: String, expiration_gmt: String) {
    driver.execute(-1021061042, """
        |INSERT OR REPLACE INTO appdata_files(
        |    file_path,
        |    expiration_gmt
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
      bindString(0, file_path)
      bindString(1, expiration_gmt)
    }
    notifyQueries(-1021061042) { emit -> emit("appdata_files") }
  }
}
