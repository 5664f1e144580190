/*
 * Keeps the in-memory ShowcaseModel and mirrors it to the local database. Reads, writes and loads
 * each run as tasks on Clock.workContext, while the public methods are called from the caller's
 * thread. ReadTask queries the rows, then posts the model update to the main thread, and the
 * repository emits onReadShowcaseFinished when the task finishes. Loads go through a single
 * LoadShowcaseTask whose finish callback clears the running task and emits onShowcaseLoadFinished.
 * WriteTask copies the model into entities when it is built and replaces every stored row inside
 * one transaction.
 */
package yo.lib.mp.model.landscape.showcase

import app.analytics.Analytics2
import app.database.LandscapeGroup
import app.database.LandscapeShowcase
import app.json.JsonUtils
import kotlinx.serialization.SerializationException
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.severe
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import storage.DatabaseHolder
import runtime.Clock
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LoadShowcaseTask

/**
 * Landscape showcase data cache on the local device.
 */
class LandscapeShowcaseRepository {
    /**
     * Non-null from the time a load starts until onLoadTaskFinished clears it; isShowcaseLoading
     * reports exactly this.
     */
    private var loadShowcaseTask: LoadShowcaseTask? = null

    /**
     * Holds the pending read so that readShowcaseDatabase can refuse a second one until the finish
     * handler sets this back to null.
     */
    private var readShowcaseTask: ReadTask? = null

    /**
     * Emitted with the finished ReadTask even when no showcase row existed and the model was left
     * unchanged.
     */
    @JvmField
    val onReadShowcaseFinished = FunctionSignal()

    @JvmField
    val onShowcaseLoadFinished = FunctionSignal()

    /**
     * Replaced only by ReadTask, and then only with an empty ShowcaseModel after a
     * SerializationException; a good read updates the existing instance through read.
     */
    var showcaseModel: ShowcaseModel = ShowcaseModel()
        private set

    fun deleteShowcaseRecords() {
        print(LOG_TAG, "deleteShowcaseRecords")
        Analytics2.assertWorkerThread()
        // Clears showcase and group rows in one transaction, so the two tables are emptied
        // together.
        DatabaseHolder.database.transaction {
            DatabaseHolder.database.landscapeGroupQueries().deleteAll()
            DatabaseHolder.database.customQueries().deleteShowcase()
        }
    }

    fun isShowcaseLoading(): Boolean {
        Analytics2.checkThread()
        return this.loadShowcaseTask != null
    }


    fun readShowcaseDatabase() {
        Analytics2.checkThread()

        // A call made while a read is pending starts nothing; the caller must wait for
        // onReadShowcaseFinished.
        if (this.readShowcaseTask != null)  {
            print(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }

        val task = ReadTask(host = this)
        this.readShowcaseTask = task
        task.onFinishSignal.addFunctionDeferred { event ->
            rs.core.print("$LOG_TAG::ReadTask", "finished")
            // Clearing the field before emitting lets a listener start a new read from inside its
            // handler.
            this.readShowcaseTask = null
            this.onReadShowcaseFinished.emit(task)
        }
        task.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    fun writeAsync() {
        Analytics2.checkThread()
        check(this.showcaseModel.groups.isNotEmpty()) { "Showcase with NO groups is going to be saved" }
        if (this.showcaseModel.groups.isEmpty()) {
            Logger.logException(IllegalStateException("Showcase with NO groups is going to be saved"))
        }
        // The WriteTask constructor copies the model here, on the calling thread, so later edits
        // to showcaseModel do not reach this write.
        WriteTask().start()
    }

    fun writeGroupAsync(group: GroupModel) {
        Analytics2.checkThread()
        object : ScopedTask(Clock.workContext()) {
            override fun doRun() {
                print(LOG_TAG, "writeGroupAsync: doRun")
                val localJson = JsonUtils.encodeOrNullLiteral(group.localModel.toJson())
                // showcaseModel.id is read when doRun executes on the work context, not when
                // writeGroupAsync is called, and the server JSON column is stored as an empty
                // string.
                DatabaseHolder.database.landscapeGroupQueries().insertLandscapeGroup(group.groupId, showcaseModel.id, "", localJson)
            }

        }.start()

    }

    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        Analytics2.checkThread()
        print(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")

        // At most one load runs; a later request, even with forceVersionCheck true, joins the
        // running one and its flag is ignored.
        val runningTask = this.loadShowcaseTask
        if (runningTask != null) {
            // A stored task that reports not running is treated as an error, and no replacement is
            // started.
            if (!runningTask.isRunning) throw IllegalStateException("RequestShowcaseTask is not running unexpectedly")
            return
        }
        val task = LoadShowcaseTask(this@LandscapeShowcaseRepository)
        task.forceVersionCheck = forceVersionCheck
        this.loadShowcaseTask = task
        // The callback clears loadShowcaseTask, which re-enables requests and makes
        // isShowcaseLoading false.
        task.onFinishCallback = this.onLoadTaskFinished
        task.start()
    }

    inner class WriteTask : ScopedTask(Clock.workContext()) {

        /**
         * checkNotNull throws while the task is being built if TimeUtils.formatDateTime returns
         * null for the model timestamp, so no write is started.
         */
        private val showcaseEntity = LandscapeShowcase(
            id = showcaseModel.id,
            timestamp = checkNotNull(TimeUtils.formatDateTime(showcaseModel.timestamp)),
            versionCheckTimestamp = showcaseModel.versionCheckTimestamp,
            serverJson = showcaseModel.serverJsonString,
            groupCount = showcaseModel.groupCount,
            isFirstLoad = 0L,
        )

        private val groupEntities: MutableList<LandscapeGroup>

        init {
            val entities = ArrayList<LandscapeGroup>()
            for (group in showcaseModel.groups) {
                val groupJson = group.localModel.toJson()
                val localString = JsonUtils.encodeOrNullLiteral(groupJson)
                // The id of 0 is never sent to the database, because insertLandscapeGroup takes
                // only the group id, showcase id and JSON columns.
                entities.add(LandscapeGroup(
                    id = 0L,
                    groupId = group.groupId,
                    showcaseId = showcaseModel.id,
                    localJson = localString,
                    serverJson = ""
                ))
            }
            this.groupEntities = entities
        }

        override fun doRun() {
            DatabaseHolder.database.transaction {
                val showcaseQ = DatabaseHolder.database.customQueries()
                val groupQ = DatabaseHolder.database.landscapeGroupQueries()
                // Deleting and then inserting inside one transaction replaces the whole stored
                // showcase as a unit.
                showcaseQ.deleteShowcase()
                groupQ.deleteAll()
                showcaseQ.insertShowcase(
                    id = this@WriteTask.showcaseEntity.id,
                    timestamp = this@WriteTask.showcaseEntity.timestamp,
                    group_count = this@WriteTask.showcaseEntity.groupCount,
                    is_first_load = 0L,
                    version_check_timestamp=this@WriteTask.showcaseEntity.versionCheckTimestamp,
                    server_json = this@WriteTask.showcaseEntity.serverJson
                )
                for (entity in this@WriteTask.groupEntities) {
                    groupQ.insertLandscapeGroup(
                        group_id = entity.groupId,
                        showcase_id = entity.showcaseId,
                        local_json = entity.localJson,
                        server_json = ""
                    )
                }
            }
        }
    }

    private class ReadTask(val host: LandscapeShowcaseRepository): ScopedTask(Clock.workContext()) {

        override fun doRun() {
            rs.core.print("$LOG_TAG::ReadTask", "doRun")
            var showcaseEntity: LandscapeShowcase? = null
            var groupEntities: MutableList<LandscapeGroup>? = null
                    // Only the first showcase row is used, and group rows are read only when that
                    // row exists, so groupEntities is non-null whenever showcaseEntity is.
                    DatabaseHolder.database.transaction {
                        try {
                            val q = DatabaseHolder.database.customQueries()
                            val showcaseEntities = q.selectShowcase().executeAsList()
                            if (showcaseEntities.isNotEmpty()) {
                                showcaseEntity = showcaseEntities[0]
                                groupEntities = DatabaseHolder.database.landscapeGroupQueries().allLandscapeGroups().executeAsList().toMutableList()
                            }
                        } catch (ignore: Exception) {}
                    }

            // The model is changed only on the main thread; with no stored showcase the post
            // returns early and the current model is kept.
            Clock.mainThread().post {
                val showcaseEntity = showcaseEntity ?: return@post
                try {
                    host.showcaseModel.read(showcaseEntity, checkNotNull(groupEntities))
                } catch(e: SerializationException) {
                    Logger.logException(e)
                    severe(e)
                    rs.core.print("$LOG_TAG", "doRun: resetting current model")
                    // A row that fails to deserialize leaves an empty model, not a partly read
                    // one.
                    host.showcaseModel = ShowcaseModel()
                }
            }
        }
    }

    /**
     * Clears the finished load task and passes it to [onShowcaseLoadFinished].
     */
    private val onLoadTaskFinished = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            rs.core.log("$LOG_TAG::LoadShowcaseTask: finished")
            this@LandscapeShowcaseRepository.loadShowcaseTask = null
            onShowcaseLoadFinished.emit(e.task)
        }
    }



    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
