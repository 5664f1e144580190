package yo.host.map

import maps.MapUiSettings

/**
 * Each property reads and writes the live map's UI settings on every access, so nothing is cached
 * here and changes take effect immediately.
 */
class YoGoogleMapUISettingsInstanceClosure2x1 internal constructor(private val owner: YoGoogleMap) : MapUiSettings {
    override var rotateGesturesEnabled: Boolean
        get() = owner.map.uiSettings.isRotateGesturesEnabled
        set(value) {
            owner.map.uiSettings.isRotateGesturesEnabled = value
        }
    override var zoomControlsEnabled: Boolean
        get() = owner.map.uiSettings.isZoomControlsEnabled
        set(value) {
            owner.map.uiSettings.isZoomControlsEnabled = value
        }
}
