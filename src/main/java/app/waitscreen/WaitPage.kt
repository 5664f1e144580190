package app.waitscreen

import app.locale.LocaleManager
import runtime.Clock

/**
 * The wait screen's page while the landscape of a location is prepared: the progress of the
 * screen's task, labelled with the location's name.
 */
class WaitPage(screen: WaitScreen) : TaskProgressPanel(screen) {

    /** Called on the stage's (GL) thread; the location manager gives the name on the main thread. */
    fun waitForTask(locationId: String) {
        setLabel(LocaleManager.getString("Please wait..."))
        val locationManager = screen.locationManager ?: return
        val thread = Clock.threadHost()
        Clock.mainThread().run {
            val name = locationManager.findLocationName(locationId)
            if (name != null) thread.run { setLabel(name) }
        }
    }
}
