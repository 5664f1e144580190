/*
 * Sets up remote config loading as a composite of successive child tasks: a defaults task reading
 * the given XML that marks the config loaded when it finishes, then, only if a download is
 * required, the download task wrapped in a TimeoutTask.
 */
package yo.lib.mp.model

import debug.DebugFlags
import resource.ResourceLocator
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TimeoutTask

class RemoteConfigLoadTask(private val defaultsXmlLocator: ResourceLocator) : CompositeTask() {
    override fun doInit() {
        val service = YoModel.remoteConfig.service
        service.setDebugMode(YoRemoteConfig.DEBUG_NO_CACHE)
        val defaultsTask = service.createDefaultsTask(defaultsXmlLocator)
        defaultsTask.onFinishCallbackFun = {
            YoModel.remoteConfig.setLoaded(true)
        }
        add(defaultsTask, true, "successive")
        if (!YoModel.remoteConfig.isDownloadRequired) return
        val downloadTask = YoModel.remoteConfig.createDownloadTask()
        // A first download gets 3000 ms and a callback logging a severe message on timeout; an
        // already downloaded config gets 0 and no callback.
        var timeout = if (YoModel.remoteConfig.wasDownloaded) 0L else 3000L
        val timeoutTask = TimeoutTask(timeout, downloadTask)
        if (timeout != 0L) {
            timeoutTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    if (timeoutTask.timedOut) {
                        severe("RemoteConfigDownloadTask timeout")
                    }
                }
            }
        }
        add(timeoutTask, true, "successive")
    }
}
