/*
 * Resolves a landscape builder by id, falling back to the default landscape id, then syncs a fresh
 * LandscapeInfo and, once that succeeds, builds, sets up and preloads the landscape as child
 * tasks. The sync task is added in doInit, and only its finish callback creates the landscape and
 * adds the preload task, so everything after the sync depends on it succeeding. The synced flag
 * records that setup completed; doFinish reads it to report load time and to dispose the landscape
 * if the task was cancelled after setup.
 */
package landscape2

import landscape4.LandscapeContext
import runtime.Clock
import rs.core.print
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private var synced: Boolean = false
    private lateinit var glInfo: LandscapeInfo

    init {
        name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (synced) {
            val info = checkNotNull(landscape.info)
            // Elapsed milliseconds since start, converted to seconds, e.g. 2500 ms gives 2.5.
            val duration = (Clock.time - startMs) / 1000f
            print("\"${info.manifest.name}\" landscape load time: $duration sec")
        }
        // Disposal is limited to a landscape that was set up, since before that the landscape may
        // be unassigned or left untouched.
        if (isCancelled && synced) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val builderRegistry = context.builderRegistry
        var builder = builderRegistry.getBuilder(landscapeId)
        if (builder == null) {
            severe("landscape not found, id=$landscapeId")
            // The id itself is replaced, so the LandscapeInfo, the builder call and later logs all
            // use the default id.
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
            builder = builderRegistry.getBuilder(landscapeId)
            if (builder == null) {
                throw IllegalStateException("landscape not found landscapeId=$landscapeId, defaultLandscapeId=${YoModel.landscapeManager.defaultLandscapeId}")
            }
        }
        val glInfo = LandscapeInfo(landscapeId)
        this.glInfo = glInfo
        val e = glInfo.syncToMainInfo()
        e.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed sync leaves the landscape unbuilt and synced false, so doFinish neither
                // reports nor disposes.
                if (!e.isSuccess) return
                landscape = checkNotNull(builder).invoke() as Landscape
                if (landscape.isDisposed) return
                // A locked premium landscape (the organizer's rule: premium, free licence, no trial)
                // is not set up.
                if (glInfo.isPremium && YoModel.licenseManager.isFree && !glInfo.isTrialMode) return
                check(this@LandscapeClassLoadTask.glInfo.views.isNotEmpty())
                landscape.setup(context, this@LandscapeClassLoadTask.glInfo)
                synced = true
                val preloadTask = landscape.createPreloadTask()
                add(preloadTask, false)
            }
        }
        add(e, false)
    }
}
