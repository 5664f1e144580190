/*
 * Downloads a landscape's zip from the appdata server and stores it under a local "appdata/"
 * folder. The remote path and the local path both come from the landscape's short id. Once
 * started, the task registers itself with the landscape.
 */
package landscape2

import app.file.ZipDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

open class LandscapeDownloadTask2(val landscape: Landscape, fileName: String, waitForProgressInterval: Int) :
    ZipDownloadTask(
        fileName,
        waitForProgressInterval,
        AppdataServer.SERVER_URL + "/" + toLandscapeFolder(landscape.requireInfo().id),
        "appdata/" + toLandscapeFolder(landscape.requireInfo().id)
    ) {

    override fun doStart() {
        super.doStart()
        // The base start runs first. Adding the task to the landscape is posted to the landscape's
        // own thread controller rather than done on the calling thread.
        landscape.threadController.post { landscape.addTask(this) }
    }

    companion object {
        private fun toLandscapeFolder(landscapeId: String): String {
            var landscapeId = landscapeId
            // For a short id S, this gives "landscape/S", so the URL becomes SERVER_URL +
            // "/landscape/S" and the local folder "appdata/landscape/S".
            landscapeId = "landscape/" + NativeLandscapeIds.findShortId(landscapeId)
            return landscapeId
        }
    }
}
