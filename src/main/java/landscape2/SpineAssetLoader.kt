package landscape2

import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Landscape download task for Spine assets. Loads a [SpineObject] from an atlas path and
 * skeleton paths using [SpineLoadTask].
 */
open class SpineAssetLoader(landscape: Landscape, private val atlasPath: String, private val skelPaths: Array<String>, fileName:String, priority:Int) : LandscapeDownloadTask2(landscape, fileName, priority) {
    var obj: SpineObject? = null

    /**
     * The Spine load task is built on the landscape thread controller and not on the caller's
     * thread.
     */
    override fun onSuccess() {
        add(ThreadSwitchTask(landscape.getThreadController(), object : TaskBuilder {
            override fun build(): Task2 {
            // The skeleton loads from the folder the zip was unpacked into.
            val task = SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(),
                    targetDir.path, atlasPath, skelPaths
            )
            task.setOnFinishCallbackFun { e: TaskEvent ->
                val spineLoadTask = e.task as SpineLoadTask
                // obj stays null when loading fails or is cancelled, so readers must handle null.
                if (spineLoadTask.isSuccess() && !spineLoadTask.isCancelled) {
                    obj = spineLoadTask.obj
                }
            }
            return task
        }
    }))
}
}
