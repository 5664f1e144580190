/*
 * Builds a landscape by calling the context's fenneRenFactory with the url and loads it through
 * the landscape's own preload task, added as a child of this task. It must be constructed on the
 * render thread. doInit sets the landscape up with a generated LandscapeInfo whose manifest asks
 * for sky at a density-scaled 1024x768 view. If the task ends cancelled, the landscape it built is
 * disposed.
 */
package landscape2

import device.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import landscape4.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * Builds a photo landscape from url using the context's fenneRenFactory.
 */
class FenneRenLoadTask(context: LandscapeContext, private val url: String) : LandscapeTask(context, url) {

    init {
        context.renderStage.threadController.checkThread()
        name = "FenneRenLoadTask, uri:$url"
    }

    private fun createFenneRenInfo(): LandscapeInfo {
        val density: Float = DeviceInfo.getDensity()
        val info = LandscapeInfo(url.toString())
        val manifest = LandscapeManifest()
        val defaultView: LandscapeViewManifest = manifest.defaultView
        defaultView.wantSky = true
        // Sizes scale with screen density and truncate, e.g. density 1.5 gives 1536x1152 and
        // density 2 gives 2048x1536.
        defaultView.width = (1024 * density).toInt()
        defaultView.height = (768 * density).toInt()
        info.setManifest(manifest)
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Cancelled results are never installed by OpenLandscapeTask, so the landscape built here
        // is disposed at this point.
        if (isCancelled) {
            landscape.dispose()
        }
    }
    override fun doInit() {
        super.doInit()
        val factory = context.fenneRenFactory
            ?: throw IllegalStateException("LandscapeContext.fenneRenFactory is not set")
        val landscape: Landscape = factory.invoke(url) as Landscape
        val info: LandscapeInfo = createFenneRenInfo()
        landscape.setup(context, info)
        val preloadTask: Task2 = landscape.createPreloadTask()
        preloadTask.progressable = false
        add(preloadTask, false)
        // Assigned only after setup and preload wiring, so the landscape property is never seen
        // half configured.
        this.landscape = landscape
    }
}
