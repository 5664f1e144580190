/*
 * Loads one stored LocationInfo by id from the local database on the worker thread and hands it to
 * the main thread. DbLoader runs one transaction that reads and parses the row and, for a
 * district, also the row of its city, and it leaves the outcome in its error, location and
 * cityInfo properties. doRun turns that outcome into an error finish, an empty success, or a
 * main-thread post that caches the city and the location before setting loadedInfo and calling
 * done. isAutoFinish is turned off, and every path that is not cancelled finishes the task itself.
 */
package app.location2

import app.cash.sqldelight.TransactionWithoutReturn
import storage.DatabaseHolder
import app.database.Database
import app.analytics.Logger
import rs.core.RsError
import rs.core.severe
import rs.core.task.ScopedTask
import runtime.Clock

class LocationDbLoadTask constructor(private val id: String) : ScopedTask(Clock.workerThread()) {

    private var loadedInfo: LocationInfo? = null

    init {
        isAutoFinish = false
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        // getLoadedInfo therefore returns null once the task has fully finished.
        loadedInfo = null
    }

    override fun doRetry(afterPause: Boolean) {
        super.doRetry(afterPause)
    }

    override fun doRun() {
        try {
            val loader = DbLoader(id)
            loader.run()
            // A cancel during the blocking load delivers no result, and the task is not finished
            // here.
            if (isCancelled) return
            val error = loader.error
            if (error != null) {
                errorFinish(error)
                return
            }
            val info = loader.location
            // A missing row is not an error: the task succeeds with loadedInfo null, which
            // LocationInfoLoadTask treats as a miss.
            if (info == null) {
                done()
                return
            }
            val task = this
            Clock.mainThread().post { applyLoadedInfo(loader, info, task) }
        } catch (ex: Exception) {
            severe(ex.stackTraceToString())
            throw ex
        }
    }

    fun getLoadedInfo(): LocationInfo? {
        return loadedInfo
    }

    private fun applyLoadedInfo(loader: DbLoader, info: LocationInfo, task: LocationDbLoadTask) {
        // For a district the city is cached before the district; otherwise cityInfo is null and
        // only info is added.
        val previous: LocationInfo? = loader.cityInfo
        if (previous != null) {
            LocationCache.addInfo(previous)
        }
        LocationCache.addInfo(info)
        task.loadedInfo = info
        task.done()
    }

    class DbLoader(private val locationId: String) : Runnable {

        var cityInfo: LocationInfo? = null
            private set
        var location: LocationInfo? = null
            private set
        var error: RsError? = null
            private set

        /**
         * A missing row returns quietly with every result null. For a district the normalized city
         * id is looked up, and a missing city row or unparseable city JSON sets error while
         * location stays set.
         */
        private fun loadInTransaction(db: Database, loader: DbLoader, tx: TransactionWithoutReturn) {
            // A rollback sets a generic error, so doRun reports an error even if location was
            // already set.
            tx.afterRollback {
                onTransactionError(loader)
            }
            tx.afterCommit {
                noop()
            }
            try {
                val row = db.locationQueries().locationById(loader.locationId).executeAsOneOrNull() ?: return
                val parser = LocationInfo
                val info = parser.fromJson(row.json)
                loader.location = info
                if (info == null) {
                    loader.error = RsError("error", "Parse location json error")
                    return
                }
                if (info.requireServer().isDistrict) {
                    val s = GeoIdUtils.normalizeId(info.requireServer().requireCityId())
                    val cityRow = db.locationQueries().locationById(s).executeAsOneOrNull()
                    if (cityRow == null) {
                        loader.error = RsError("city not found for "  + s)
                        return
                    }
                    val cityInfo = parser.fromJson(cityRow.json)
                    info.cityInfo = cityInfo
                    loader.cityInfo = cityInfo
                    if (cityInfo == null) {
                        loader.error = RsError("error", "Parse json error")
                        return
                    }
                }
            } catch (ex: Exception) {
                severe(ex.stackTraceToString())
                throw ex
            }
        }

        private fun onTransactionError(loader: DbLoader) {
            val ise = IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=" + loader.locationId + ".")
            Logger.logException(ise)
            loader.error = RsError("error", "Error")
        }

        private fun noop() {
        }

        /**
         * Exceptions, including those rethrown by loadInTransaction, are logged and swallowed,
         * keeping any results already set.
         */
        override fun run() {
            val db = DatabaseHolder.provide()
            try {
                db.transaction { loadInTransaction(db, this@DbLoader, this) }
            } catch (ex: Exception) {
                Logger.logException(ex)
            }
        }
    }
}
