package app.waitscreen

import app.locale.LocaleManager

/**
 * The wait screen's page while the landscape of a location is prepared: the progress of the
 * screen's task, labelled with the location's name.
 */
class WaitPage(screen: WaitScreen) : TaskProgressPanel(screen) {

    fun waitForTask(locationId: String) {
        val name = screen.locationManager?.findLocationName(locationId)
        setLabel(name ?: LocaleManager.getString("Please wait..."))
    }
}
