package app.window

import app.location2.Location3
import app.moment.MomentModel
import yo.lib.mp.model.YoModel

/**
 * The location a window shows and the moment of it being shown, named after the window's client.
 */
class WeatherModelHolder(clientItem: String) {
    val location = Location3(YoModel.locationManager, clientItem)
    val momentModel = MomentModel(location, clientItem)
}
