package window

import app.location2.Location3
import landscape2.OpenLandscapeTask
import landscape2.ScreenController
import rs.core.task.CompositeTask
import rs.core.task.Task2
import runtime.Clock

/**
 * Selects a location in a model's Location3 and, when a landscape id is given, opens that
 * landscape in the nest once the location is selected.
 */
class SelectLocationTask(
    private val location: Location3,
    private val landscapeView: ScreenController,
    private val locationId: String
) : CompositeTask() {
    private var landscapeId: String? = null

    init {
        name = "SelectLocationTask, locationId=$locationId"
    }

    fun getLocationId(): String = locationId

    fun setLandscapeId(value: String?) {
        landscapeId = value
    }

    override fun doInit() {
        add(SelectTask())
        val id = landscapeId ?: return
        add(OpenLandscapeTask(landscapeView, id))
    }

    /** Done when the selection's callback runs; Location3.select runs on the main thread. */
    private inner class SelectTask : Task2() {
        override fun doStart() {
            Clock.mainThread.post { location.select(locationId) { if (!isCancelled) done() } }
        }
    }
}
