package app.window

import app.location2.Location3
import app.moment.MomentModel
import rs.core.event.ObservableValue
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController

/**
 * The location a window shows and the moment of it being shown, named after the window's client.
 */
class WeatherModelHolder(clientItem: String) {
    val location = Location3(YoModel.locationManager, clientItem)
    val momentModel = MomentModel(location, clientItem)
    private val momentController = MomentController(momentModel.moment)

    init {
        // The window shows its location's weather: its current weather and forecast keep
        // themselves up to date (downloaded at start, on a switch and when expired), as the
        // notification's and the widgets' locations do.
        location.weather.current.setVisible(true)
        location.weather.forecast.setActive(true)
    }

    /** The window's location context (its selected location and that location's weather). */
    fun getLandscapeContext(): Location3 = location

    /** Moves this window's moment (animated local time, back to live). */
    fun getMomentController(): MomentController = momentController

    /** The moment controller, as the window session's callers name it (goLive). */
    val liveController: MomentController
        get() = momentController

    /** The location whose weather the window shows. */
    val locationModel: Location3
        get() = location

    /** The moment model the window's time views follow (its moment, live or animated). */
    val context: MomentModel
        get() = momentModel

    /** The licence as the window's screen reads it on the GL thread. */
    val licenseModel = LicenseModel()

    /** Releases the moment model and the location selection when the window is disposed. */
    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}

/**
 * The window's copy of the licence state: AndroidWindow copies the licence manager's figures in on
 * the GL thread at start and on each licence change, and the screen's views listen here.
 */
class LicenseModel {
    /** The forecast days a free licence shows (LicenseManager.limitedDaysCount). */
    val limitedDays = LimitedDays()

    class LimitedDays {
        /** Emits the new count when it changes. */
        val value = ObservableValue(-1)

        fun update(count: Int) {
            value.setValue(count)
        }
    }
}
