package app.window

import app.location2.Location3
import app.moment.MomentModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController

/**
 * The location a window shows and the moment of it being shown, named after the window's client.
 */
class WeatherModelHolder(clientItem: String) {
    val location = Location3(YoModel.locationManager, clientItem)
    val momentModel = MomentModel(location, clientItem)
    private val momentController = MomentController(momentModel.moment)

    /** The window's location context (its selected location and that location's weather). */
    fun getLandscapeContext(): Location3 = location

    /** Moves this window's moment (animated local time, back to live). */
    fun getMomentController(): MomentController = momentController
}
