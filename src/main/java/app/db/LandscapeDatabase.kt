/*
 * Defines the SQLDelight database behind the Database interface: a private implementation that
 * builds six query objects on one shared SqlDriver, plus a Schema that either creates all tables
 * at version 14 in one pass or upgrades an older file step by step. Callers reach it only through
 * the two KClass<Database> extensions at the bottom, getSchema for the driver's create and migrate
 * hooks and createDatabase for the instance. A new column therefore has to go into create() and
 * into a new migrateInternal step, with version raised to match.
 */
package app.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.database.AppdataFilesQueries
import app.database.Database
import app.database.JsonMapQueries
import app.database.LandscapeGroupQueries
import app.database.LandscapeQueries
import app.database.LandscapeShowcaseQueries
import app.database.LocationQueries
import kotlin.reflect.KClass

/**
 * Kept private so the extension functions below are the only way to construct it; TransacterImpl
 * over the same driver supplies transaction handling for the queries.
 */
private class LandscapeDatabase(driver: SqlDriver) : TransacterImpl(driver), Database {

    /**
     * All six query objects are created eagerly on the driver passed in, so they share it with the
     * transacter and are reused for the lifetime of this instance.
     */
    private val appdataFilesQueries = AppdataFilesQueries(
        driver = driver
    )

    private val jsonMapQueries = JsonMapQueries(
        driver = driver
    )

    private val landscapeQueries = LandscapeQueries(
        driver = driver
    )

    private val landscapeGroupQueries = LandscapeGroupQueries(
        driver = driver
    )

    private val showcaseQueries = LandscapeShowcaseQueries(
        driver = driver
    )

    private val locationQueries = LocationQueries(
        driver = driver
    )

    /**
     * Version 14 is what create() produces directly; a file at an older version is brought up
     * instead by migrate, whose steps are keyed 1 through 13.
     */
    object Schema : SqlSchema<QueryResult.Value<Unit>> {

        override val version: Long
            get() = 14

        // Runs only for a fresh database and writes the final layout at once, without any
        // migration step; each statement passes a null identifier, so the driver does not cache
        // it, and 0 because no parameters are bound.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(null, """
            |CREATE TABLE appdata_files (
            |    file_path TEXT NOT NULL,
            |    expiration_gmt TEXT NOT NULL,
            |    PRIMARY KEY(file_path)
            |)
        """.trimMargin(), 0)
            driver.execute(null, """
            |CREATE TABLE json_map (
            |    id TEXT NOT NULL,
            |    json TEXT NOT NULL,
            |    PRIMARY KEY(id)
            |)
        """.trimMargin(), 0)
            // Holds the same column names that an upgraded file reaches through the ALTER TABLE
            // steps in migrateInternal, such as trial_days_counter and
            // server_version_check_timestamp, though in a different column order.
            driver.execute(null, """
            |CREATE TABLE landscape (
            |    landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,
            |    is_new INTEGER NOT NULL,
            |    is_notified INTEGER NOT NULL,
            |    like_status INTEGER NOT NULL,
            |    is_reload_pending INTEGER NOT NULL,
            |    timestamp INTEGER,
            |    portrait_info TEXT,
            |    landscape_info TEXT,
            |    files_expiration_gmt INTEGER NOT NULL,
            |    trial_days_counter INTEGER NOT NULL,
            |    is_trial_day_notification_pending INTEGER NOT NULL,
            |    trial_timestamp INTEGER NOT NULL,
            |    server_json TEXT,
            |    views_json TEXT,
            |    custom_json TEXT,
            |    is_rewarded_trial INTEGER NOT NULL,
            |    open_counter INTEGER NOT NULL,
            |    server_version_check_timestamp INTEGER NOT NULL
            |)
        """.trimMargin(), 0)
            // The lines starting with -- survive trimMargin and reach the database as SQL line
            // comments, so they do not change the table definition.
            driver.execute(null, """
            |CREATE TABLE landscape_group (
            |-- Required to keep the order of the groups
            |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
            |    group_id INTEGER NOT NULL,
            |-- Deprecated
            |    showcase_id INTEGER NOT NULL,
            |-- Deprecated, look for group server_json in LandscpaeShowcase.server_json
            |    server_json TEXT NOT NULL,
            |    local_json TEXT NOT NULL,
            |
            |-- Deprecated
            |    FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE
            |)
        """.trimMargin(), 0)
            driver.execute(null, """
            |CREATE TABLE landscape_showcase (
            |    id INTEGER NOT NULL,
            |    timestamp TEXT NOT NULL,
            |    group_count INTEGER NOT NULL,
            |    is_first_load INTEGER NOT NULL,
            |    version_check_timestamp INTEGER NOT NULL,
            |    server_json TEXT, PRIMARY KEY(id)
            |)
        """.trimMargin(), 0)
            driver.execute(null, """
            |CREATE TABLE location (
            |    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
            |    json TEXT NOT NULL
            |)
        """.trimMargin(), 0)
            // Indexes come after all CREATE TABLE statements because each one names a table that
            // must already exist.
            driver.execute(null,
                """CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)""",
                0)
            driver.execute(null, """CREATE UNIQUE INDEX index_json_map_id ON json_map(id)""", 0)
            driver.execute(null, """CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)""",
                0)
            driver.execute(null, """CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)""",
                0)
            driver.execute(null,
                """CREATE UNIQUE INDEX index_location_locationId ON location(locationId)""",
                0)
            return QueryResult.Unit
        }

        // Worked example: oldVersion 5, newVersion 14 and one callback with afterVersion 8. The
        // filter keeps it because 8 is in 5 until 14; migrateInternal(5, 9) runs the steps for 5
        // through 8, the callback sees the version-9 layout, lastVersion becomes 9, and the final
        // call migrateInternal(9, 14) runs steps 9 through 13.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            var lastVersion = oldVersion

            // Migrate up to each callback's version before running it
            callbacks.filter { it.afterVersion in oldVersion until newVersion }
                .sortedBy { it.afterVersion }
                .forEach { callback ->
                    migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
                    // With two callbacks sharing an afterVersion, the second migrateInternal call
                    // receives equal old and new versions and runs no step before this block.
                    callback.block(driver)
                    lastVersion = callback.afterVersion + 1
                }

            // Covers the versions after the last callback, or the whole range when no callback
            // passed the filter.
            if (lastVersion < newVersion) {
                migrateInternal(driver, lastVersion, newVersion)
            }
            return QueryResult.Unit
        }

        // Each if block is the step from version k to k+1 and runs when oldVersion <= k <
        // newVersion, so one call applies every step in that half-open range in ascending order;
        // for example (9, 14) runs the blocks for 9, 10, 11, 12 and 13 and nothing else.
        private fun migrateInternal(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Also runs for oldVersion 0, since the test is <= 1; these CREATE statements have no
            // IF NOT EXISTS, so the tables and indexes must not be present yet.
            if (oldVersion <= 1 && newVersion > 1) {
                driver.execute(null, """
                |CREATE TABLE landscape_showcase (
                |  id INTEGER NOT NULL,
                |  timestamp TEXT NOT NULL,
                |  group_count INTEGER NOT NULL,
                |  is_first_load INTEGER NOT NULL,
                |  version_check_timestamp INTEGER NOT NULL,
                |  PRIMARY KEY(`id`)
                |)""".trimMargin(), 0)
                driver.execute(null, """
                |CREATE TABLE landscape_group (
                |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |  group_id INTEGER NOT NULL,
                |  showcase_id INTEGER NOT NULL,
                |  server_json TEXT NOT NULL,
                |  local_json TEXT NOT NULL,
                |  FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE
                |)""".trimMargin(), 0)
                driver.execute(null, """
                |CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)""".trimMargin(), 0)
                driver.execute(null, """
                |CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)""".trimMargin(), 0)
            }
            if (oldVersion <= 2 && newVersion > 2) {
                // IF NOT EXISTS lets this step pass when landscape is already present instead of
                // failing.
                driver.execute(null, """CREATE TABLE IF NOT EXISTS landscape (
                |  landscape_id TEXT NOT NULL,
                |  is_new INTEGER NOT NULL,
                |  is_notified INTEGER NOT NULL,
                |  is_reload_pending INTEGER NOT NULL,
                |  timestamp INTEGER NOT NULL,
                |  portrait_info TEXT,
                |  landscape_info TEXT,
                |  files_expiration_gmt INTEGER NOT NULL,
                |  PRIMARY KEY(landscape_id)
                |)""".trimMargin(),
                    0)
            }
            if (oldVersion <= 3 && newVersion > 3) {
                driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS appdata_files (
                |  file_path TEXT NOT NULL,
                |  expiration_gmt TEXT NOT NULL,
                |  PRIMARY KEY(file_path)
                |)""".trimMargin(), 0)
                driver.execute(null,
                    """CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)""",
                    0)
            }
            if (oldVersion <= 4 && newVersion > 4) {
                driver.execute(null, "ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT",
                    0)
            }
            if (oldVersion <= 5 && newVersion > 5) {
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null DEFAULT is given,
                // and that default is what existing rows receive: every landscape row present
                // before this step gets trial_days_counter 3 and is_trial_day_notification_pending
                // 0.
                driver.execute(null, """
                |ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3""".trimMargin(),
                    0)
                driver.execute(null, """
                |ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0""".trimMargin(),
                    0)
            }
            if (oldVersion <= 6 && newVersion > 6) {
                driver.execute(null,
                    "ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0",
                    0)
            }
            if (oldVersion <= 7 && newVersion > 7) {
                driver.execute(null,
                    "ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0",
                    0)
                // Columns added as plain TEXT, like server_json here, read as NULL on rows that
                // existed before the step.
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN server_json TEXT", 0)
            }
            if (oldVersion <= 8 && newVersion > 8) {
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN views_json TEXT", 0)
            }
            if (oldVersion <= 9 && newVersion > 9) {
                driver.execute(null, """CREATE TABLE json_map (
                |    id TEXT NOT NULL,
                |    json TEXT NOT NULL,
                |    PRIMARY KEY(id)
                |)""".trimMargin(), 0)
                driver.execute(null, """CREATE UNIQUE INDEX index_json_map_id ON json_map(id)""",
                    0)
            }
            if (oldVersion <= 10 && newVersion > 10) {
                driver.execute(null, "ALTER TABLE landscape ADD COLUMN custom_json TEXT", 0)
            }
            if (oldVersion <= 11 && newVersion > 11) {
                driver.execute(null,
                    "ALTER TABLE landscape ADD COLUMN is_rewarded_trial INTEGER NOT NULL DEFAULT 0",
                    0)
            }
            if (oldVersion <= 12 && newVersion > 12) {
                driver.execute(null,
                    "ALTER TABLE landscape ADD COLUMN open_counter INTEGER NOT NULL DEFAULT 0",
                    0)
            }
            // Final step, from 13 to 14, matching Schema.version; the IF NOT EXISTS clauses let
            // the location table and its index be created even when they already exist.
            if (oldVersion <= 13 && newVersion > 13) {
                driver.execute(null,
                    "ALTER TABLE landscape ADD COLUMN server_version_check_timestamp INTEGER NOT NULL DEFAULT 0",
                    0)
                driver.execute(null, """CREATE TABLE IF NOT EXISTS location (
                |    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
                |    json TEXT NOT NULL
                |)""".trimMargin(), 0)
                driver.execute(null,
                    """CREATE UNIQUE INDEX IF NOT EXISTS index_location_locationId ON location(locationId)""",
                    0)
            }
            return QueryResult.Unit
        }
    }

    /**
     * Accessor names do not follow the query types: settingsQueries returns the appdata_files
     * queries, landscapeQueries the json_map queries, viewQueries the landscape queries and
     * customQueries the showcase queries.
     */
    override fun settingsQueries(): AppdataFilesQueries = appdataFilesQueries

    override fun landscapeGroupQueries(): LandscapeGroupQueries = landscapeGroupQueries

    override fun landscapeQueries(): JsonMapQueries = jsonMapQueries

    override fun viewQueries(): LandscapeQueries = landscapeQueries

    override fun locationQueries(): LocationQueries = locationQueries

    override fun customQueries(): LandscapeShowcaseQueries = showcaseQueries
}

/**
 * Declared on KClass<Database> so callers write Database::class.getSchema() and
 * Database::class.createDatabase(driver); createDatabase builds a new instance on each call and
 * neither creates nor migrates tables itself.
 */
fun KClass<Database>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = LandscapeDatabase.Schema

fun KClass<Database>.createDatabase(
    driver: SqlDriver,
): Database = LandscapeDatabase(
    driver = driver,
)
