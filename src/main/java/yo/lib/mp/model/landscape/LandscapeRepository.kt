/*
 * Keeps the database in step with LandscapeInfoCollection and loads the collection back from it.
 * After start(), each collection change with at least one modified delta is snapshotted and
 * written as landscape rows in one transaction on a scoped task. LoadTask is created in init; it
 * loads native infos, merges every stored row into the collection, reads the options JSON, and
 * then calls initComplete. The options JSON lives apart from the landscape rows under the key
 * "landscape" and has its own read and write paths.
 */
package yo.lib.mp.model.landscape

import storage.DatabaseHolder
import runtime.Clock
import app.database.Landscape
import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent

class LandscapeRepository {

    /**
     * Collects each id whose delta list holds at least one modified entry. An id with a missing
     * delta list is logged and skipped. When no id qualifies, nothing is written.
     */
    private val onLandscapeCollectionChange = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as DeltaEvent
            val delta = event.delta as LandscapeInfoCollectionDelta
            val map = delta.map
            var idSet = HashSet<String>()
            val iterator = (map.keys as Set<String>?)!!.iterator()
            while (iterator.hasNext()) {
                val landscapeId = iterator.next()
                val deltas = map.get(landscapeId)
                if (deltas == null) {
                    Logger.recordException(IllegalStateException("deltas missing"))
                    continue
                }
                val count = deltas.size
                for (i in 0 until count) {
                    var delta = deltas[i]
                    if (delta.isModified) {
                        idSet.add(landscapeId)
                        // A single modified delta is enough to schedule the id, so the remaining
                        // deltas are not checked.
                        break
                    }
                }
            }
            if (idSet.isEmpty()) return
            handleCollectionChange(idSet)
        }
    }

    /**
     * Copies are taken on the calling thread before the task starts, and the task writes those
     * copies rather than reading the collection later. checkNotNull throws if a changed id is no
     * longer in the collection.
     */
    private fun handleCollectionChange(delta: Set<String>) {
        print(LOG_TAG, "handleLandscapeChange: count=${delta.size}")
        val infos = ArrayList<LandscapeInfo>();
        for (id in delta) {
            infos.add(checkNotNull(LandscapeInfoCollection.getOrNull(id)).copy())
        }
        val task = object : ScopedTask(Clock.scope()) {
            override fun doRun() {
                val queries = DatabaseHolder.database().viewQueries()
                // All rows in the batch go through one transaction, so either the whole batch is
                // written or none of it is.
                queries.transaction {
                    for(info in infos) {
                        val views = ArrayList<JsonObject>()
                        for (view in info.views) {
                            val map = LinkedHashMap<String, JsonElement>()
                            view.writeJson(map)
                            views.add(JsonObject(map))
                        }
                        // Each view writes itself into an ordered map, and all the views are
                        // stored together as one JSON array column that readInfo later matches
                        // back by "id".
                        val viewsJson = JsonUtils.encodeOrNullLiteral(JsonArray(views))
                        // Booleans are stored as 1 or 0. Orientation keys 1 and 2 mirror readInfo,
                        // which puts portraitInfo under 1 and landscapeInfo under 2.
                        queries.insertLandscape(
                            info.id,
                            if (info.isNew) 1 else 0,
                            if (info.isNotified) 1 else 0,
                            info.likeStatus.status.toLong(),
                            if (info.isRedownloadPending) 1 else 0,
                            info.timestamp,
                            info.getOrientationInfo(1).toJsonString(),
                            info.getOrientationInfo(2).toJsonString(),
                            info.filesExpirationGmt,
                            info.trialDaysCounter.toLong(),
                            0L,
                            info.trialTimestamp,
                            info.serverInfo?.toJsonString(),
                            viewsJson,
                            JsonUtils.encodeOrNull(info.customJson),
                            if (info.isRewardedTrial) 1L else 0L,
                            info.openCounter.toLong(),
                            info.serverVersionCheckTimestamp
                        )
                    }
                }
            }
        };
        task.start()
    }

    /**
     * Nothing is persisted until this is called, and collection changes made before it are not
     * written.
     */
    fun start() {
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    /**
     * Deletes the row synchronously on the calling thread and leaves the in-memory collection
     * untouched.
     */
    fun removeLandscape(landscapeId: String) {
        val queries = DatabaseHolder.database().viewQueries()
        queries.deleteLandscape(landscapeId)
        print(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    lateinit var loadNativeLandscapeInfos: () -> Unit
    /**
     * Created in init; doAfterFinish clears it, so a non-null value means this load has not
     * finished yet.
     */
    var loadTask: LoadTask? = null
    /**
     * Holds the parsed options object; it stays null until readOptionsJson runs.
     */
    var optionsJson: JsonObject? = null

    init {
        loadTask = LoadTask(this)
    }


    class LoadTask(val repository: LandscapeRepository) : ScopedTask(Clock.scope()) {

        override fun doAfterFinish() {
            repository.loadTask = null
        }
        override fun doFinish(e: TaskEvent) {
            // require(false) throws whenever the task did not succeed, so initComplete is reached
            // only after a successful run.
            if (!isSuccess) {
                require(false)
            }
            LandscapeInfoCollection.initComplete()
        }

        /**
         * A failed query is logged and treated as zero rows, so loading goes on with only what is
         * already in the collection. A failure while reading options is likewise logged without
         * stopping the task.
         */
        override fun doRun() {
            NativeLandscapeInfos.load()

            val startedAt = Clock.now()
            val queries = DatabaseHolder.database().viewQueries()
            var rows: List<Landscape>
            try {
                rows = queries.selectAllLandscapes().executeAsList()
            } catch(e: Exception) {
                Logger.recordException(e)
                rows = emptyList()
            }
            // Entries already in the collection are updated in place; ids not yet present get a
            // new LandscapeInfo that is put into the collection first.
            for (row in rows) {
                val id = row.landscapeId
                var info = LandscapeInfoCollection.getOrNull(id)
                if (info == null) {
                    info = LandscapeInfo(id)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, row)
            }
            try {
                repository.readOptionsJson()
            } catch (e: Exception) {
                Logger.recordException(e)
            }

            // Elapsed time between two Clock.now() calls, which the log reports as milliseconds.
            val d = Clock.now() - startedAt
            print(LOG_TAG, "readFromDatabase: ${rows.size} records in $d ms")
        }
    }

    /**
     * Any non-zero value becomes true, and a null timestamp becomes 0. Orientation infos are set
     * only when they parse, otherwise earlier values stay. Views are matched by "id": matching
     * views are updated, unknown ones appended, and views absent from the JSON are kept.
     */
    private fun readInfo(info: LandscapeInfo, row: Landscape) {
        info.isNew=row.isNew != 0L
        info.isNotified=row.isNotified != 0L
        info.likeStatus=LandscapeInfo.LikeStatus.fromInt(row.likeStatus.toInt())
        info.isRedownloadPending=row.isReloadPending != 0L
        info.trialDaysCounter=row.trialDaysCounter.toInt()
        info.openCounter=row.openCounter.toInt()
        info.timestamp=row.timestamp ?: 0L
        info.trialTimestamp=row.trialTimestamp
        info.serverVersionCheckTimestamp = row.serverVersionCheckTimestamp
        info.isRewardedTrial = row.isRewardedTrial != 0L
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(row.portraitInfo)?.let {
            info.setOrientationInfo(1, it)
        }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(row.landscapeInfo)?.let {
            info.setOrientationInfo(2, it)
        }
        info.filesExpirationGmt=row.filesExpirationGmt
        info.serverInfo=ServerLandscapeInfo.fromJsonStringOrNull(row.serverJson)
        JsonUtils.parseArray(row.viewsJson)?.forEach { element ->
            val json = element
            val id = JsonUtils.getString(json, "id")
            var view = info.findViewById(id)
            if (view == null) {
                view = LandscapeViewInfo(info)
                info.addView(view)
            }
            // The cast throws if an array element is not a JSON object.
            view.readJson(json as JsonObject)
        }
        info.customJson = JsonUtils.parseObjectOrNull(row.customJson)
        // options are read separately
    }

    /**
     * Stores the text under the key "landscape", which readOptionsJson reads back; a null text
     * leaves the stored value unchanged.
     */
    class WriteOptionsJsonTask(private val jsonText: String?) : ScopedTask(Clock.scope()) {
        override fun doRun() {
            val u0 = DatabaseHolder.database()
            u0.transaction {
                afterRollback { }
                afterCommit { }
                if (jsonText != null) {
                    val queries = u0.landscapeQueries()
                    queries.insertJson("landscape", jsonText)
                }
            }
        }
    }


    /**
     * Replaces optionsJson with whatever the "landscape" row parses to; it is called from LoadTask
     * after the rows are merged.
     */
    fun readOptionsJson() {
        val database = DatabaseHolder.database()
        database.transaction {
            afterRollback { }
            afterCommit { }
            val queries = database.landscapeQueries()
            val row = queries.selectJson("landscape").executeAsOneOrNull()
            val jsonText = row?.json
            optionsJson = JsonUtils.parseObjectOrNull(jsonText)
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
