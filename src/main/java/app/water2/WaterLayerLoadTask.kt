/*
 * Downloads the water layer's assets and hands them to the layer. At init, a thread-switch step
 * marks the packs used and builds a composite of two zip packs and three single files. When the
 * normal pack finishes, the ripple texture loads on the layer's thread. When the whole task
 * finishes, it loads animation data on success and always refreshes the layer. Starting the task
 * also posts it to the landscape's task list.
 */
package app.water2

import app.file.ZipDownloadTask
import runtime.Clock
import rs.core.event.Event
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

class WaterLayerLoadTask(val waterLayer: WaterLayer): CompositeTask() {
    internal val waterUrl: String = AppdataServer.SERVER_URL + "/water"
    internal val appdataPath = "appdata/water"
    /**
     * These are set only when the init step's lambda runs, and onNormalTaskFinish and doFinish
     * read them afterwards.
     */
    internal lateinit var normalTask: ZipDownloadTask
    internal lateinit var animTask: ZipDownloadTask

    internal fun markFilesUsed() {
        Clock.getThreadController().checkThread()
        // 1000*60*60*24L*7 is 604,800,000, the same figure OceanSoundPart passes for its pack.
        YoModel.appdataRepo.markFileUsage("water/anim_0", 1000 * 60 * 60 * 24L * 7)
        YoModel.appdataRepo.markFileUsage("water/normal_0", 1000 * 60 * 60 * 24L * 7)
    }

    internal fun onNormalTaskFinish(e: Event) {
        // If the download fails, no ripple texture is loaded.
        if (!normalTask.isSuccess) return
        waterLayer.threadController.post {
            val path = normalTask.dir.getPath() + "/" + waterLayer.waterConfig.normals
            waterLayer.loadTexture(WaterLayer.TextureSlot.RIPPLE, path)
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess) {
            waterLayer.loadAnimationData(animTask.dir.getPath())
        }

        // refresh runs whether or not the downloads succeeded.
        waterLayer.refresh()
        super.doFinish(e)
    }

    override fun doInit() {
        // The lambda builds and returns the inner composite, and markFilesUsed runs in it before
        // any download is created.
        add(ThreadSwitchTask(Clock.getThreadController()) {
            markFilesUsed()
            val result = CompositeTask()
            result.name = "WaterLayerLoadTask.c"
            normalTask = ZipDownloadTask("normal", 0, waterUrl, appdataPath)
            normalTask.onFinishCallbackFun = this::onNormalTaskFinish
            result.add( normalTask)
            animTask = ZipDownloadTask("anim", 0, waterUrl, appdataPath)
            result.add(animTask)
            result.add(AppdataFileDownloadTask("water/foam_0.jpg",  1000 * 60 * 60 * 24L * 7))
            result.add(AppdataFileDownloadTask("water/noise_0.jpg", 1000 * 60 * 60 * 24L * 7))
            result.add(AppdataFileDownloadTask("water/ice_0.jpg",   1000 * 60 * 60 * 24L * 7))
            result
        })
    }

    override fun doStart() {
        super.doStart()
        waterLayer.threadController.post {
            // The task joins the landscape's tasks from the layer's thread after the base start.
            waterLayer.landscapeView.getLandscape().addTask(this)
        }
    }
}
