/*
 * Starts a LocationInfoLoadTask for each requested location id, marked unselected and labeled with
 * the client item plus _w, and keeps every started task in a list until its finish callback
 * removes it.
 */
package app.location2

import rs.core.task.TaskEvent

/**
 * Utility for downloading location info.
 */
class LocationInfoLoader : LocationRequester() {

    private val tasks: MutableList<LocationInfoLoadTask> = ArrayList()


    override fun requestLocationInfo(locationId: String, clientItem: String) {
        val request = Location2(locationId)
        request.selected = false
        request.label = clientItem + "_w"
        val t = LocationInfoLoadTask(request)
        t.name = "SimpleLocationInfoDownloader"
        t.setSkipServer(true)
        t.setOnFinishCallbackFun { removeFinishedTask(t, it) }
        tasks.add(t)
        t.start()
    }


    private fun removeFinishedTask(runner: LocationInfoLoadTask, event: TaskEvent) {
        tasks.remove(runner)
    }

}
