/*
 * Opens a landscape by id as a composite task. doInit asks LandscapeTaskFactory for a load task,
 * keeps it in loadTask and adds it as a child. When that child finishes, the callback installs its
 * landscape into the ScreenController and requests a render, unless the child was cancelled. Ids
 * containing '#' are rejected at construction.
 */
package landscape2

import app.analytics.Logger
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

class OpenLandscapeTask(
    private val landscapeNest: ScreenController,
    landscapeId: String
) : CompositeTask() {
    val landscapeId: String
    /**
     * If true, a successful load sets needsRedraw in the context.
     */
    @JvmField
    var replaceContext = false

    init {
        if (landscapeId.contains("#")) {
            // The id is logged before the throw so the error report carries it.
            Logger.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        this.landscapeId = landscapeId
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    private var loadTask: LandscapeTask? = null
    private val finishCallback: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = loadTask
            // A finish with no load task is recorded as an exception instead of thrown, so the
            // finish chain continues.
            if (task == null) {
                Logger.setStringKey("landscapeId", landscapeId)
                Logger.recordException(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            if (task.isCancelled) {
                loadTask = null
                return
            }
            val context = landscapeNest.context
            // Both flags are needed, and the value is set to false otherwise, e.g. replaceContext
            // true with a failed task clears needsRedraw.
            context.needsRedraw = replaceContext && task.isSuccess
            val landscape = task.landscape
            landscapeNest.setLandscape(landscape)
            loadTask = null
            // Requested after the swap so the next frame draws the new landscape.
            context.renderer.setRenderRequested(true)
        }
    }

    override fun doInit() {
        val task: LandscapeTask = LandscapeTaskFactory.create(landscapeNest.context, landscapeId)
        loadTask = task
        task.onFinishCallback = finishCallback
        add(task)
    }

}
