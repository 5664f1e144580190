/*
 * A map, used only from the main thread, from each URL to its download master task. Adding a
 * second master for the same URL replaces the first, and removal goes by URL alone.
 */
package rs.core.file

import runtime.Clock

object MasterTaskRegistry {

    private val tasksByUrl: MutableMap<String, FileDownloadMasterTask> = HashMap()

    fun getTask(url: String): FileDownloadMasterTask? {
        Clock.threadController().ensureMainThread()
        return tasksByUrl[url]
    }

    fun removeTask(task: FileDownloadMasterTask) {
        Clock.threadController().ensureMainThread()
        tasksByUrl.remove(task.url)
    }

    fun addTask(task: FileDownloadMasterTask) {
        Clock.threadController().ensureMainThread()
        tasksByUrl[task.url] = task
    }
}
