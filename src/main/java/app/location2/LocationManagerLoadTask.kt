/*
 * Loads saved location data from the database on a worker thread, then rebuilds the location cache
 * and the manager's state on the main thread. doInit marks the cache as loading, makes this task
 * the manager's home listener and adds a DbLoadTask whose finish callback is onDbLoadFinish.
 * DbLoadTask reads one stored JSON object and every stored location in a single transaction and
 * keeps them in its fields. onDbLoadFinish resets the manager, clears the cache, links each
 * location to its city, loads the JSON into the updater, adds built-in locations (plus a demo set
 * when nothing was loaded) and may add a wait on the store config download.
 */
package app.location2

import yo.core.location.LocationManager
import app.cash.sqldelight.TransactionWithoutReturn
import app.model.StoreConfig
import app.database.Database
import app.json.JsonUtils
import app.analytics.Logger
import storage.DatabaseHolder
import runtime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ScopedTask
import rs.core.task.SingleTaskRunner
import rs.core.task.TaskEvent
import serial.JsonElements

class LocationManagerLoadTask(private val locationManager: LocationManager) : CompositeTask() {

    /**
     * Runs doRun under the worker thread controller from Clock. The results in json and locations
     * are read by the owner's finish callback and are wiped in doAfterFinish.
     */
    class DbLoadTask : ScopedTask(Clock.getWorkerThreadController()) {

        /**
         * Holds the parsed stored object, or null when no row exists for the key "location". Only
         * runLocationTransaction assigns it.
         */
        var json: JsonObject? = null
            private set

        /**
         * Maps a location id to its parsed LocationInfo. Rows whose JSON does not parse are left
         * out, and a later row with the same id replaces an earlier one.
         */
        val locations = HashMap<String, LocationInfo>()

        /**
         * Drops the loaded data once the task is done, so it must be used from the finish
         * callback, as onDbLoadFinish does.
         */
        override fun doAfterFinish() {
            super.doAfterFinish()
            json = null
            locations.clear()
        }

        /**
         * The whole read happens in one transaction. Any exception that escapes it is recorded and
         * swallowed here, so doRun itself does not throw; on failure the task is ended through
         * onTransactionError instead.
         */
        override fun doRun() {
            val db = DatabaseHolder.getDatabase()

            try {
                // Inside this lambda, this is the transaction, which is passed on so the callbacks
                // can be registered on it. this@DbLoadTask is the task that receives the results.
                db.transaction {
                    runLocationTransaction(db, this@DbLoadTask, this)
                }
            } catch (e: Exception) {
                Logger.ErrorLogger.recordException(e)
            }
        }

        companion object {
            private fun runLocationTransaction(db: Database, loadTask: DbLoadTask, transaction: TransactionWithoutReturn) {
                // The callbacks are registered before any query, so a rollback caused by a later
                // exception still ends the task with an error.
                transaction.afterRollback { onTransactionError(loadTask) }
                transaction.afterCommit { onTransactionEnd() }
                try {
                    // executeAsOneOrNull yields null when no row matches. In that case json stays
                    // null and the updater is not loaded later.
                    val json: String? = db.landscapeQueries().selectJson("location").executeAsOneOrNull()?.json

                    if (json != null) {
                        loadTask.json = JsonUtils.parseObject(json)
                    }

                    db.locationQueries().allLocations().executeAsList()
                            .forEach { dbLocation ->
                                val locationInfo = LocationInfo.fromJson(dbLocation.json)
                                if (locationInfo != null) {
                                    loadTask.locations.put(dbLocation.locationId, locationInfo)
                                }
                            }
                } catch (e: Exception) {
                    // The stack trace is logged and the exception is rethrown so the transaction
                    // rolls back. That fires afterRollback, and the exception then reaches the
                    // catch in doRun.
                    severe(e.stackTraceToString())
                    throw e
                }
            }

            private fun onTransactionError(loadTask: DbLoadTask) {
                // The load counts as failed: the exception is only recorded, and errorFinish ends
                // this task with an error instead of a normal finish.
                Logger.ErrorLogger.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                loadTask.errorFinish(RsError("error", "Error"))
            }

            // Nothing to do after a successful commit
            private fun onTransactionEnd() {
            }

        }

    }

    /**
     * Set in onDbLoadFinish to true when the cache is still empty after linking and the updater
     * load. It decides whether the demo locations are added.
     */
    private var needsDefaults = false

    // Registers the loaded locations in the cache, linking each one to its city location
    private fun linkLocations(locations: HashMap<String, LocationInfo>) {
        // The cache and the location thread controllers are touched here, so this must run on the
        // main thread; checkThread enforces that.
        val mainThread = Clock.getMainThreadController()
        mainThread.checkThread()

        // Works on copies, so the task's own map and its LocationInfo objects are not changed or
        // put into the cache.
        val temp = LinkedHashMap<String, LocationInfo>()
        for (item in locations) {
            temp.put(item.key, item.value.copy())
        }

        for (item in temp) {
            val id = item.key
            val loc = item.value

            loc.threadController = Clock.getMainThreadController()
            val info = loc.requireServer()
            if (info.hasCity()) {
                // The city is looked up in the cache first and then among the other loaded
                // entries. Example: if location a has cityId c, and c is not cached but was
                // loaded, then c is added to the cache and becomes a's cityInfo. When the loop
                // later reaches c, it is already cached and is not added again.
                val cityId = GeoIdUtils.normalizeIdOrNull(info.cityId)
                var city = LocationCache.findInfo(cityId)
                if (city != null) {
                    city.threadController = Clock.getMainThreadController()
                }
                if (city == null) {
                    city = temp[cityId]
                    if (city == null) {
                        val logger = Logger.ErrorLogger
                        logger.setParam("id", id)
                        logger.setParam("cityId", cityId)
                        logger.recordException(IllegalStateException("cityInfo missing"))
                        // Only the location with a missing city is left out of the cache; the
                        // remaining entries are still processed.
                        continue
                    }
                    LocationCache.addInfo(city)
                }
                loc.cityInfo = city
            }

            // This check is needed because an entry may already have been cached as the city of an
            // earlier location.
            if (LocationCache.findInfo(id) == null) {
                LocationCache.addInfo(loc)
            }
        }
    }

    /**
     * Adds one built-in location unless an entry with its id is already cached. This runs whether
     * or not needsDefaults is set.
     */
    private fun addOxfordLocation2() {
        if (LocationCache.findInfo("gn:2640729") != null) {
            return
        }

        val oxford = JsonElements.asJsonObject(JsonUtils.parseElement(
                """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""))
        val loc = LocationInfo(null)
        // The literal is fixed, so a readJson failure aborts the load with an exception instead of
        // caching a half-read entry.
        if (!loc.readJson(oxford)) {
            throw RuntimeException("oxford data are broken")
        }
        LocationCache.addInfo(loc)
    }

    private fun addDefaultLocations2() {
        print("addDefaultLocations()")

        // Marks the home source before the demo set is added as recents.
        locationManager.homeSource = LocationManager.HomeSource.GLOBAL_ADDED

        val array = """{
		"location" :[
		{
         "landscape": "com.yowindow.town",
		  "demo": "true",
         "server": {
             "id": "gn:3067696",
             "name": "Prague",
             "path": "3077311/3067695/3067696",
             "latitude": "50.09",
             "longitude": "14.42",
             "e_time_zone": "2:00",
             "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
             "icao_id": "LKKB",
             "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
            }
        },
        {
		     "demo": "true",
            "server": {
"icao_distance": "1.82548",
"id": "5128581",
"latitude": "40.71",
"longitude": "-74.01",
"season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
"p": "8175133",
"e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
"elevation": "57",
"e_time_zone": "-5:00",
"path": "6252001/5128638/5128581",
"landscapes": {
"l": [
{
"id": "640",
"name": "Empire State Building",
"v": "9",
"geoname_id": "5128581"
},
{
"id": "150",
"name": "Liberty Statue",
"geoname_id": "5128581"
},
{
"id": "203",
"name": "Lower Manhattan",
"geoname_id": "5128581"
},
{
"geoname_id": "5128581",
"name": "New York skyline",
"id": "204"
},
{
"id": "210",
"name": "Brooklyn Bridge",
"geoname_id": "5128581"
},
{
"id": "147",
"name": "Chrysler Building",
"geoname_id": "5128581"
}
]
},
"country_name": "United States",
"icao_name": "MANHATTAN/DWNTWN",
"name": "New York",
"icao_id": "KJRB"
}
		  },
         {
             "landscape": "com.yowindow.valley",
		      "demo": "true",
             "server": {
                 "id": "gn:2775220",
                 "name": "Innsbruck",
                 "path": "2782113/2763586/2775220",
                 "latitude": "47.26",
                 "longitude": "11.39",
                 "e_time_zone": "2:00",
                 "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                 "icao_id": "LOWI",
                 "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                 "currentProviderId": "metar",
                 "forecastProviderId": "yrno"
             }
         },


        {
            "landscape": "com.yowindow.oriental",
		     "demo": "true",
		    "server": {
                "id": "gn:1850147",
                "name": "Tokyo",
                "path": "1861060/1850144/1850147",
                "latitude": "35.61",
                "longitude": "139.58",
                "e_time_zone": "9:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "RJTT",
                "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
            }
        },
        {
            "landscape": "com.yowindow.seaside",
		     "demo": "true",
		    "server": {
                "id": "gn:5368361",
                "name": "Los Angeles",
                "path": "6252001/5332921/5368361",
                "latitude": "34.05",
                "longitude": "-118.24",
                "e_time_zone": "-8:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "KCQT",
                "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
            }
        },
        {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
       }"""

        // The cast throws if "location" is missing or is not an array.
        val arr = JsonUtils.getArray(JsonElements.asJsonObject(JsonUtils.parseElement(array)), "location") as JsonArray
        // The ids are passed to addRecents in array order, and each entry is cached as it is read.
        // The second argument is false.
        this.locationManager.addRecents(ArrayList<String>().apply {
            arr.forEach { item ->
                val loc = LocationInfo(null)
                loc.readJson(item)
                add(loc.id)
                LocationCache.addInfo(loc)
            }
        }, false)
    }

    private fun onDbLoadFinish(e: TaskEvent) {
        val task = e.task as DbLoadTask

        // Reset and clear come first, so the cache holds only what this load links.
        this.locationManager.reset()

        LocationCache.clearAll()

        linkLocations(task.locations)

        // The updater is loaded only when a stored object was found.
        task.json?.let { json ->
            this.locationManager.updater.load(json)
        }

        // Measured before the built-in location is added, so that entry never counts as loaded
        // data.
        this.needsDefaults = LocationCache.infosByIdMap.isEmpty()

        // Loading ends before the built-in and demo entries are added.
        LocationCache.setLoading(false)

        addOxfordLocation2()

        if (this.needsDefaults) {
            addDefaultLocations2()
        }

        // Any change reported by the updater after loading marks all pending changes.
        if (locationManager.updater.isChanged()) {
            locationManager.getPendingChanges().allChanged = true
        }

        // The updater is flagged as loaded before the worker is pulsed.
        locationManager.updater.setLoaded(true)
        locationManager.pulseWorker()

        // Wait for the store config download if it is still in progress
        val configTask = StoreConfig.getInstance().downloader.getLoadTask()
        // If the download is not running, no child is added and nothing is waited for.
        if (configTask.isRunning()) {
            add(SingleTaskRunner(configTask))
        }
    }

    override fun doInit() {
        print("LocationManagerLoadTask.doInit()")

        // Stays on until onDbLoadFinish clears it, including while the database read runs.
        LocationCache.setLoading(true)

        // This task is the manager's home listener only while it runs; doAfterFinish removes it.
        this.locationManager.homeListener = this

        val taskDbLoad = DbLoadTask()
        // The callback is set before the child is added, so the finish is not missed.
        taskDbLoad.setOnFinishCallbackFun(this::onDbLoadFinish)
        add(taskDbLoad)
    }

    override fun doAfterFinish() {
        // Unhooks this task so the manager no longer refers to it after the load.
        super.doAfterFinish()
        this.locationManager.homeListener = null
    }

    override fun doFinish(e: TaskEvent) {
        // Only logs; all the work happens in onDbLoadFinish.
        print("LocationManagerLoadTask.doFinish()")
    }

}
