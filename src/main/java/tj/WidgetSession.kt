package tj

import app.location2.Location3
import app.moment.MomentModel
import app.weather2.WeatherIconPicker
import app.host.Host
import app.system.AppBootstrap
import yo.widget.WidgetInfo

class WidgetSession(widgetInfo: WidgetInfo) {
    val widgetInfo: WidgetInfo
    val model: Location3
    val monitor: MomentModel
    private var state: WeatherIconPicker

    init {
        this.widgetInfo = widgetInfo
        // Fails fast before a Location3 is built from a null id.
        checkNotNull(widgetInfo.locationId) { "locationId is null" }
        val locationManager = Host.model.locationManager
        val model = Location3(locationManager, "widget")
        // Selected at once (sessions are made on the main thread), so the first views the
        // controller builds, such as the configuration preview, know the location.
        model.select(widgetInfo.locationId!!) {}
        val currentWeather = model.weather.currentWeather
        // Forcing an update and activating current weather makes the widget fetch fresh data
        // instead of relying only on cached values.
        model.weather.forceUpdate = true
        currentWeather.setVisible(true)
        this.model = model
        val test = AppBootstrap.isTestEnvironment()
        this.model.weather.currentWeather.presenter.setTestMode(test)
        this.model.weather.forecast.getCache().setTestMode(test)
        monitor = MomentModel(this.model, "widget model, id=" + widgetInfo.widgetId)
        state = WeatherIconPicker()
    }

    fun release() {
        // The monitor is disposed before the Location3 it wraps.
        monitor.dispose()
        this.model.dispose()
    }

    val info: WidgetInfo
        get() = widgetInfo

    val location: Location3
        get() = model

    val isCustomLocation: Boolean
        get() {
            val locationId = model.getLocationId() ?: return false
            val host = Host
            val homeId = host.widgetSelectionController.currentId
            val fixedHomeId = host.model.locationManager.getFixedHomeId()
            // True only when the widget uses the selected home id and that id differs from the
            // fixed home id; a null location id counts as not custom.
            return locationId == homeId && locationId != fixedHomeId
        }
}
