package yo.host.map

import map.core.UiSettings
/**
 * Each setting writes the live map's UI settings on every access, so nothing is cached
 * here and changes take effect immediately.
 */
class YoGoogleMapUISettingsInstanceClosure2x1 internal constructor(private val owner: YoGoogleMap) : UiSettings {
    override fun setRotateGesturesEnabled(value: Boolean) {
            owner.map.uiSettings.isRotateGesturesEnabled = value
        }
    override fun setZoomControlsEnabled(value: Boolean) {
            owner.map.uiSettings.isZoomControlsEnabled = value
        }
}
