/*
 * Saves location state to the database incrementally. Cache add and remove events, ignored while
 * the cache loads, and change events put ids into changedIds or deletedIds and set
 * validationPending; validateIfReady starts the validate job only when a save is pending, loaded
 * is true and no write runs. saveNow snapshots those ids, plus buildJson output after
 * requestFullSave, into a WriteTask that runs one transaction on the task thread.
 * writeFinishListener then chains another write or clears writeTask and finishes writeQueue, which
 * lets a save requested meanwhile start. load and buildJson read and write one JSON layout.
 */
package app.location2

import yo.core.location.LocationManager
import app.json.JsonUtils
import app.analytics.Logger
import runtime.Clock
import debug.DebugFlags
import storage.DatabaseHolder
import app.location2.LocationCache
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.core.print
import rs.core.severe
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.task.NoopTask
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadBoundJob
import yo.core.location.DuplicateRecentLocationException

class LocationRepository(val locationManager: LocationManager) {
    /**
     * Started before each write and marked done only when no chained write follows, so watchers
     * see one run spanning back-to-back writes.
     */
    val writeQueue = NoopTask()
    /**
     * Non-null exactly while a WriteTask is running; while it is set, validateIfReady does nothing
     * and pending saves wait.
     */
    private var writeTask:Task2?=null
    /**
     * Ids whose current JSON must be written; replaced by a fresh list each time a write is
     * created.
     */
    private var changedIds: ArrayList<String> = ArrayList()
    /**
     * Ids whose rows must be deleted; the list object itself is handed to the WriteTask and the
     * field then gets a new list.
     */
    private var deletedIds: ArrayList<String> = ArrayList()
    /**
     * Set by requestFullSave; makes the next write include the buildJson output.
     */
    private var fullSaveNeeded = false
    /**
     * True only while readLocationSettings runs, and exposed as isRestoring.
     */
    private var restoring = false
    /**
     * Set when readRecentLocations skips an id missing from the cache; nothing here resets it.
     */
    private var hadMissingInfo = false
    private var loaded = false
    /**
     * Cleared as soon as a save is scheduled in validateIfReady, not when the write finishes.
     */
    private var validationPending = false
    /**
     * validate runs through this job; validateIfReady calls resume on it.
     */
    private val validateTask = ThreadBoundJob(this::validate, "LocationRepository.validate")

    init{
        // The constructor must run on the main thread; the handlers below touch the unsynchronized
        // lists on that same thread.
        Clock.mainThread().assertThread()
        LocationCache.infoAddedEvent.on { it: LocationInfo ->
            //don't call on cache load
            if(LocationCache.isLoading())return@on
            onInfoAdded(it)
        }

        LocationCache.infoRemovedEvent.on { it: LocationInfo ->
            //don't call on cache load
            if(LocationCache.isLoading())return@on
            onInfoRemoved(it)
        }

        // Unlike add and remove, a change that arrives while the cache is loading is treated as an
        // error and throws. Each id in the delta is looked up again with getById, so it must still
        // be in the cache.
        LocationCache.getChangeEvent().on { it: Any? ->
            if(LocationCache.isLoading()){
                throw IllegalStateException("Unexpected onChange while LocationInfoCache is still loading")
            }
            for(loadOptions in ((it as DeltaEvent).delta as LocationCache.Delta).getInfoDeltas()){
                val id = loadOptions.id
                onInfoChanged(LocationCache.getById(id))
            }
        }

    }

    /**
     * Adds each id once, so repeated changes before a write produce one parcel.
     */
    private fun markChanged(id:String){
        if(!changedIds.contains(id)){
            changedIds.add(id)
        }
        requestValidation()
    }

    /**
     * Each of these setters returns early when the value is unchanged, otherwise re-checks
     * validateIfReady; clearing writeTask to null is what lets a save that became pending during
     * the last write start.
     */
    private fun setWriteTask(value:Task2?){
        if(writeTask==value)return
        writeTask = value
        validateIfReady()
    }

    private fun setValidationPending(value:Boolean){
        if(validationPending==value)return;
        validationPending = value
        validateIfReady()
    }

    /** A save is pending: something changed since the last write. */
    fun isChanged(): Boolean = validationPending

    /** The queue the writes run in, watched by the model's save watcher. */
    val saveTask: NoopTask
        get() = writeQueue

    fun setLoaded(value:Boolean){
        if(loaded==value)return
        loaded = value
        validateIfReady()
    }

    /**
     * Example: a change arrives during a write, so pending is true but writeTask is non-null and
     * nothing happens; when the write finishes and writeTask becomes null, this runs again and
     * starts the save. Clearing the flag first calls back into this method, which then sees
     * pending false and returns, so there is no loop.
     */
    private fun validateIfReady(){
        if(validationPending&& loaded&& writeTask ==null){
            setValidationPending(false)
            validateTask.resume()
        }
    }

    private fun validate(){
        saveNow()
    }


    /**
     * A write already running means this save came too early; the pending flag is set again so the
     * save runs once writeTask returns to null.
     */
    private fun saveNow(){
        checkThread()
        if(writeTask !=null){
            severe("LocationRepository, before write task start. One more save required")
            setValidationPending(true)
            return
        }

        val task = createWriteTask()
        if(task!=null){
            // The queue is started before the task, so watchers already see it running when the
            // write begins; restart is allowed because the same queue object serves every write.
            writeQueue.isRestartAllowed = true
            writeQueue.start()
            setWriteTask(task)
            task.start()
        }
    }

    /**
     * Throws IllegalStateException through check when called before setLoaded(true). Returns null
     * when there is nothing to write, i.e. both lists are empty and no full save was requested.
     * Example: changedIds ["a"], deletedIds [] and fullSaveNeeded false give a task with one
     * parcel for "a", an empty delete list and no settings JSON.
     */
    private fun createWriteTask(): WriteTask? {
        check(loaded)
        var changed = false
        var deleteIds:MutableList<String>? = null
        var parcels:List<LocationInfoParcel>? = null
        if(!deletedIds.isEmpty()){
            changed = true
            deleteIds = deletedIds
        }
        if(!changedIds.isEmpty()){
            changed = true
            // The JSON for each changed id is read from the cache now, on the main thread, so
            // edits made later go into the next write instead.
            parcels = LocationInfoParcel.fromIds(changedIds)
        }
        var settingsJson: String? = null
        if(fullSaveNeeded){
            changed = true
            settingsJson = buildJson()
        }
        if(!changed)return null
        // deleteIds always takes the list, even when it is empty, because WriteTask needs a
        // non-null delete list; the fields are then replaced so marks made during the write land
        // in new lists.
        deleteIds = deletedIds
        changedIds = ArrayList()
        deletedIds = ArrayList()
        fullSaveNeeded = false
        val result = WriteTask(parcels, deleteIds, settingsJson)
        result.setName("LocationRepository.write")
        result.onFinishSignal.add(writeFinishListener)
        return result
    }

    /**
     * Runs on the main thread when a write finishes. If ids changed during the write, the next
     * write starts right away and writeQueue stays running; otherwise writeTask is cleared, which
     * may start a pending save through validateIfReady, and the queue is marked done. Only
     * changedIds is checked here; deletions and full-save requests made during the write still go
     * through validationPending.
     */
    private val writeFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            checkThread()
            val task = writeTask?:throw IllegalStateException("currentWriteTask is null")
            print(TAG,"LocationRepository.onWriteTaskFinish()")
            task.onFinishSignal.remove(this)
            if(changedIds.size!=0){
                print(TAG, "restarting write task ...")
                val task1 = createWriteTask()
                if(task1!=null){
                    changedIds = ArrayList()
                    setWriteTask(task1)
                    task1.start()
                }
                return
            }
            setWriteTask(null)
            writeQueue.done()
        }
    }
    /**
     * Runs on the task thread inside one transaction: deletes first, then inserts, then the
     * settings row. Because deletes come first, an id removed and then added again before the
     * write is deleted and re-inserted, so its row ends up present.
     */
    private class WriteTask(private val parcels: List<LocationInfoParcel>?, private val deleteList:List<String>, private val settingsJson: String?) : ScopedTask(Clock.taskThread()){
        override fun doRun() {
            val db = DatabaseHolder.database()
            db.transaction {
                // A rollback means none of this write's changes were stored; it is only recorded,
                // and the ids are not queued again.
                afterRollback { Logger.recordException(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved.")) }
                afterCommit {  }
                for(id in deleteList){
                    db.locationQueries().deleteLocation(id)
                }
                if(parcels!=null){
                    for(e in parcels){
                        // An exception from one insert is caught and recorded, so the loop
                        // continues with the remaining parcels.
                        try {
                            db.locationQueries().insertLocation(e.id, e.json)
                        } catch (e:Exception){
                            Logger.recordException(e)
                        }
                    }
                }
                if(settingsJson!=null){
                    // The full settings JSON is stored under the key "location".
                    db.landscapeQueries().insertJson("location", settingsJson)
                }
            }
        }

    }

    /**
     * Value type for one row to write; equality and hash cover both id and json.
     */
    class LocationInfoParcel(val id:String, val json:String){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LocationInfoParcel) return false
            if (id != other.id) return false
            if (json != other.json) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + json.hashCode()
            return result
        }

        override fun toString(): String = "LocationInfoParcel(id=$id, json=$json)"

        companion object {
            /**
             * Each id must still be present in LocationCache at write time. The JSON is
             * captured here on the main thread, not inside the background task.
             */
            fun fromIds(ids: List<String>): List<LocationInfoParcel> {
                val out: MutableList<LocationInfoParcel> = ArrayList<LocationInfoParcel>()
                for(id in ids){
                    val info = LocationCache.getById(id)
                    out.add(LocationInfoParcel(id, info.toJsonString()))
                }
                return out
            }
        }
    }


    /**
     * Writes the settings keys that readLocationSettings reads back; ipLocation and
     * visitedLocations are left out when there is no ip location or no visited entries.
     */
    private fun writeLocationSettings(json:MutableMap<String, JsonElement>){
        checkThread()
        with(JsonUtils) {
            putBoolean(json,"geoLocationEnabled", locationManager.isGeoLocationSwitchedOn(), false)
            putString(json,"homeLocationId", locationManager.getFixedHomeId())
            putString(json,"selectedId", locationManager.selectedLocationId)

            val geo = LinkedHashMap<String, JsonElement>()
            locationManager.geoLocation.writeTo(geo)
            json["geoLocation"] = JsonObject(geo)

            val ip = locationManager.ipLocation
            if (ip != null) {
                val ipJson = LinkedHashMap<String, JsonElement>()
                ip.writeToMap(ipJson)
                json["ipLocation"] = JsonObject(ipJson)
            }
            val arr = ArrayList<JsonElement>()
            locationManager.geoLocationWatcher.writeVisitedLocations(arr)
            if (arr.size != 0) {
                json["visitedLocations"] = JsonArray(arr)
            }
        }
    }


    /**
     * Writes myRecents in list order under "location"; each entry carries its id and, for
     * favorites only, isFavorite true. Throws when an id in myRecents has no recentsMap entry.
     */
    private fun writeRecentLocations(json:MutableMap<String, JsonElement>){
        print("LocationManager", "writeRecentLocationsJson: " + locationManager.myRecents.size)
        val arr:MutableList<JsonElement> = ArrayList()
        // The array is put under "location" before the loop below fills arr.
        json["location"] = JsonArray(arr)
        var firstRecentIndex = -1
        var lastFavoriteIndex = -1
        // Duplicate ids are checked only when extraChecks is on, using this list.
        val recentIds:MutableList<String>? = when(DebugFlags.extraChecks){
            true-> ArrayList()
            else-> null
        }
        for(index in 0 until locationManager.myRecents.size){
            val id:String = locationManager.myRecents[index]
            val recent = locationManager.recentsMap[id]?:throw IllegalStateException("recent is null 2")
            val obj:MutableMap<String, JsonElement> = LinkedHashMap()
            JsonUtils.putString(obj, "id", id)
            if(recent.isFavorite){
                lastFavoriteIndex = index
            } else if(firstRecentIndex==-1){
                firstRecentIndex = index
            }
            // favorites must come before recent locations
            if(firstRecentIndex!=-1&&lastFavoriteIndex!=-1){
                if(DebugFlags.strictChecks&&lastFavoriteIndex>=firstRecentIndex) throw IllegalStateException("Recent locations must be located below favorites")
                if(lastFavoriteIndex>firstRecentIndex){
                    Logger.log("f_r", "$lastFavoriteIndex, $firstRecentIndex")
                    Logger.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
            }
            if(recent.isFavorite){
                JsonUtils.putBoolean(obj, "isFavorite", true, false)
            }
            if(recentIds!=null) {
                if(recentIds.contains(id)) throw IllegalStateException("Duplicate location $id")
                recentIds.add(id)
            }
            arr.add(JsonObject(obj))
        }
    }

    /**
     * Dropping the id from changedIds keeps a removed location out of the parcels, since fromIds
     * would look it up in the cache.
     */
    private fun markRemoved(id:String){
        if(!deletedIds.contains(id)){
            deletedIds.add(id)
        }
        changedIds.remove(id)
        requestValidation()
    }

    private fun onInfoAdded(info:LocationInfo){
        checkThread()
        changedIds.add(info.id)
        requestValidation()
    }

    private fun onInfoChanged(info:LocationInfo){
        checkThread()
        print(TAG, "onLocationInfoChanged: ${info.id}")
        markChanged(info.id)
    }

    private fun onInfoRemoved(info:LocationInfo){
        checkThread()
        print(TAG, "onLocationInfoRemoved: ${info.id}")
        markRemoved(info.id)
    }

    /**
     * Restores settings into locationManager, with restoring true meanwhile; a null object does
     * nothing. geoLocation and lastGeoLocation are applied together, and their delta flushed, when
     * either is present; jsonObject throws if a stored value is not an object.
     */
    private fun readLocationSettings(json:JsonObject?){
        checkThread()
        if (json == null) return
        restoring = true
        locationManager.setGeoLocationOn(JsonUtils.getBoolean(json, "geoLocationEnabled", false))

        val geoJson: JsonObject? = JsonUtils.getByPath(json, "geoLocation")?.let{ it.jsonObject }
        val lastGeoJson: JsonObject? = JsonUtils.getByPath(json, "lastGeoLocation")?.let{ it.jsonObject }
        if (geoJson != null || lastGeoJson != null) {
            locationManager.geoLocation.applyJson(geoJson, lastGeoJson)
            locationManager.geoLocation.flushDelta()
        }

        val ipJson: JsonObject? = JsonUtils.getByPath(json, "ipLocation")?.let{ it.jsonObject }
        if (ipJson != null) {
            // An existing ipLocation is reused and updated; one is created only when missing.
            val ip =locationManager.ipLocation?: LocationIdHolder().also {
                locationManager.ipLocation = it
            }
            ip.readFromJson(ipJson)
        }
        var homeLocationId: String? = JsonUtils.getString(json, "homeLocationId")
        // The home id is applied only if the cache has it; otherwise, or when setFixedHomeId
        // throws DuplicateRecentLocationException, homeLocationId becomes null and that null is
        // applied further down.
        if(homeLocationId!=null){
            if(LocationCache.findInfo(homeLocationId)!=null){
                try {
                    print("locationManager.fixedHomeId=${locationManager.getFixedHomeId()}, homeId=${homeLocationId}")
                    locationManager.setFixedHomeId(homeLocationId)
                } catch (e: DuplicateRecentLocationException) {
                    severe(e)
                    Logger.recordException(e)
                    homeLocationId = null
                }
            } else {
                severe("home not found in LocationInfoCache, homeId=${homeLocationId}")
                homeLocationId = null
            }
        }
        var selectedLocationId = JsonUtils.getString(json, "selectedId")
        // The existence check uses the id after resolveId, but the unresolved id is what gets
        // assigned when found. Example: a resolved id missing from the cache with a valid home "h"
        // selects "h"; with no valid home it selects "#home".
        if(selectedLocationId!=null){
            val resolvedId = locationManager.resolveId(selectedLocationId)
            if(LocationCache.findInfo(resolvedId)==null){
                severe("selectedId not found in LocationInfoCache, resolvedSelectedId=${resolvedId}")
                val fallbackSelectedId = if(homeLocationId!==null) homeLocationId  else "#home"
                selectedLocationId = fallbackSelectedId
            }
            locationManager.selectedLocationId = selectedLocationId
        }
        // The home id is applied again here only if it differs. It is null when the stored id was
        // missing from the cache or rejected.
        if(locationManager.getFixedHomeId()!=homeLocationId) locationManager.setFixedHomeId(homeLocationId)
        // The second let is not safe-called, so readVisitedLocations receives null when the key is
        // absent.
        JsonUtils.getByPath(json, "visitedLocations")?.let{
            it.jsonArray
        }.let{
            locationManager.geoLocationWatcher.readVisitedLocations(it)
        }
        restoring = false
    }

    /**
     * Rebuilds myRecents from at most 70 entries. Non-object entries and ids missing from the
     * cache or already in recentsMap are logged and skipped; a missing id throws
     * NullPointerException, and an id not starting with "gn:" after qualifyId fails check. The
     * cast throws if "location" is absent or not an array.
     */
    private fun readRecentLocations(platformRecentsJson:JsonObject?){
        checkThread()
        if (platformRecentsJson == null) return
        val locationArray = JsonUtils.getByPath(platformRecentsJson, "location") as JsonArray
        val len = min(locationArray.size, 70)
        locationManager.myRecents = ArrayList()
        var firstRecentIndex = -1
        var lastFavoriteIndex = -1
        var someAdded = false
        for(i in 0 until len){
            if(locationArray[i] !is JsonObject) {
                Logger.log("ob", locationArray[i].toString())
                Logger.recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val obj = locationArray[i] as JsonObject
            val id = JsonUtils.getString(obj, "id")?: throw NullPointerException("id is null")
            val isFavorite = JsonUtils.getBoolean(obj, "isFavorite", false)
            val qualifiedLocationId = GeoIdUtils.qualifyId(id)
            val isLocationFound = LocationCache.findInfo(qualifiedLocationId)!=null
            if(!isLocationFound){
                severe("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=${qualifiedLocationId}")
                Logger.log("id", qualifiedLocationId)
                Logger.recordException(IllegalStateException("info missing, location restore skipped"))
                hadMissingInfo = true
                continue
            }

            if( !(qualifiedLocationId.startsWith("gn:"))){
                //gn missing
                check(false)
                { "gn missing, id=${qualifiedLocationId}" }
            }

            if(locationManager.recentsMap[qualifiedLocationId]!=null){
                Logger.log("id", qualifiedLocationId)
                Logger.recordException(IllegalStateException("Location is already added"))
                continue
            }

            // Indexes are positions in the stored array, skipped entries included.
            if(isFavorite){
                lastFavoriteIndex = i
            } else if(firstRecentIndex==-1){
                firstRecentIndex = i
            }
            // favorites must come before recent locations
            if(firstRecentIndex!=-1&&lastFavoriteIndex!=-1){
                if(DebugFlags.strictChecks&&lastFavoriteIndex>=firstRecentIndex) throw IllegalStateException("Recent locations must be located below favorites")
                if(lastFavoriteIndex>firstRecentIndex){
                    Logger.log("f_r", "$lastFavoriteIndex, $firstRecentIndex")
                    Logger.recordException(RuntimeException("Recent locations must be located below favorites"))
                }
                // someAdded becomes true only once both a favorite and a recent have been seen, so
                // a list of only favorites or only recents is never sorted.
                someAdded = true
            }


            locationManager.myRecents.add(qualifiedLocationId)
            locationManager.recentsMap[qualifiedLocationId] = LocationManager.RecentLocation(isFavorite)
        }
        // The sort is stable, so favorites move to the front in their stored order. Example: [r1,
        // f1, r2] sorts to [f1, r1, r2].
        if(someAdded&&locationManager.myRecents.size>1){
            locationManager.myRecents.sortWith(compareBy { recentId ->
                val recent = locationManager.recentsMap[recentId]?:throw IllegalStateException("recent is null")
                if (!recent.isFavorite) 1 else 0
            })
        }
    }

    val isRestoring:Boolean get(){
        return restoring
    }

    val hasSkippedLocations:Boolean get(){
        return hadMissingInfo
    }

    /**
     * Settings keys sit at the top level and recents under "recentLocations", the same layout load
     * reads from its parent.
     */
    fun buildJson():String{
        val json:MutableMap<String, JsonElement> = LinkedHashMap()
        writeLocationSettings(json)
        val platformRecentsJson: MutableMap<String, JsonElement> = LinkedHashMap()
        writeRecentLocations(platformRecentsJson)
        JsonUtils.putObject(json,"recentLocations", JsonObject(platformRecentsJson))
        return JsonUtils.encodeOrNullLiteral(JsonObject(json))
    }

    companion object{
        private const val TAG = "LocationRepository"
    }

    /**
     * Recents are read before settings, so resolveId and setFixedHomeId in readLocationSettings
     * run with myRecents and recentsMap already rebuilt. It does not call setLoaded.
     */
    fun load(parent:JsonObject){
        readRecentLocations(JsonUtils.getObject(parent, "recentLocations"))
        readLocationSettings(parent)
    }

    /**
     * The full JSON is built when the write is created, not now, so it reflects the state at that
     * moment.
     */
    fun requestFullSave(){
        fullSaveNeeded = true
        requestValidation()
    }


    private fun requestValidation(){
        setValidationPending(true)
    }

    /**
     * Throws through assertThread when called off the main thread; the lists and flags here have
     * no other synchronization.
     */
    private fun checkThread() {
        Clock.mainThread().assertThread()
    }
}
