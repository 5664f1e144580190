package model

import app.host.Host
import yo.core.location.LocationManager
import yo.lib.mp.model.YoModel
import yo.widget.WidgetInfos
import app.settings2.WidgetOptions

/**
 * What the Host keeps beside YoModel: the location manager it starts and the widgets' infos.
 * Host makes it in init() and starts it once the host load has finished.
 */
class HostModel {
    @get:JvmName("locationManager")
    val locationManager: LocationManager
        get() = YoModel.locationManager

    @get:JvmName("widgetInfos")
    val widgetInfos: WidgetInfos
        get() = WidgetOptions.widget

    /** The widgets' infos, as the widget host reads them. */
    val widgetRegistry: WidgetInfos
        get() = widgetInfos

    /** The same as [locationManager], for callers that read it as a getter. */
    fun getLocationManager(): LocationManager {
        return locationManager
    }

    fun getWidgetInfos(): WidgetInfos {
        return widgetInfos
    }

    var isLoaded = false
        private set

    private var started = false

    /** Loads the host (options, YoModel, location cache) if it is not loaded yet. */
    fun load() {
        Host.load(null)
    }

    fun onLoadFinished() {
        isLoaded = true
    }

    fun start() {
        if (started) {
            return
        }
        started = true
        locationManager.start()
    }
}
