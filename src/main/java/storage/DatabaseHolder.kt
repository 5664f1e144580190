package storage

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.database.Database
import platform.AppContext

/**
 * The app's one database, opened on first use in the application's SQLite file; the driver creates
 * the schema of a fresh install or migrates an older file to the schema's version.
 */
object DatabaseHolder {

    private const val FILE_NAME = "app.db"

    val instance: DatabaseHolder
        get() = this

    val database: Database by lazy {
        Database(AndroidSqliteDriver(Database.Schema, AppContext.context, FILE_NAME))
    }

    fun database(): Database = database

    fun provide(): Database = database

    @JvmName("getDatabaseFn")
    fun getDatabase(): Database = database
}
