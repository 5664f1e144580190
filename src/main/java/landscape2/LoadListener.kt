/*
 * Handles the end of a part's preload task. It logs any error together with the part name, then
 * records whether the load succeeded and lets the part react. Next, it attaches an enabled,
 * detached part if its parent is attached and the part reports no remaining preload task. The
 * part's preloadTask is cleared last, after the attach decision.
 */
package landscape2

import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent

class LoadListener internal constructor(
    private val task: Task2,
    private val part: LandscapePart
) : ObjectEventListener<TaskEvent> {
    override fun onEvent(value: TaskEvent) {
        val error = task.error
        if (error != null) {
            Logger.setCustomKey("part.name", part.name)
            Logger.setCustomKey("error.internal", error.getInternalMessage())
            Logger.logException(IllegalStateException("LandscapePart load error"))
        }
        part.noPreloadTask = task.isSuccess
        part.onPreloadComplete(task)
        if (part.enabled) {
            if (!part.attached) {
                val parent = part.parent
                if (parent != null && parent.attached && part.hasNoPreloadTask()) {
                    part.attach()
                }
            }
        }
        part.preloadTask = null
    }
}
