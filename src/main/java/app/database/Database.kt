/*
 * Declares the database entry point, which hands out one query object per table group and, through
 * its companion, supplies the schema and builds an instance from a SQLDelight driver.
 */
package app.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.db.createDatabase
import app.db.getSchema

interface Database : Transacter {
    fun locationQueries(): LocationQueries

    fun landscapeQueries(): JsonMapQueries

    fun customQueries(): LandscapeShowcaseQueries

    fun landscapeGroupQueries(): LandscapeGroupQueries

    fun viewQueries(): LandscapeQueries

    fun settingsQueries(): AppdataFilesQueries

    companion object {
        /**
         * This getter has no backing field, so the schema is fetched again on every access.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = Database::class.getSchema()

        /**
         * The invoke operator lets callers write Database(driver) as if it were a constructor.
         */
        operator fun invoke(driver: SqlDriver): Database = Database::class.createDatabase(driver)
    }
}
