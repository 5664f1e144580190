/*
 * Round button that opens the radar view and switches its icon between a map and a radar image.
 * After stage add it registers, on Clock.threadController, for location geo events and
 * remote-config changes. Each handler recomputes on that thread and posts the result back through
 * the button's own threadController, which checks for disposal before touching the display.
 * Visibility depends on display density, store availability and two remote-config flags.
 */
package app.tablet

import app.button.RsButton
import app.location2.CountryIds
import app.location2.LocationCache
import landscape.YoStage
import runtime.Clock
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureDisplayObject
import app.model.StoreConfig
import app.analytics.Analytics2
import xd.YoGlView
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class RadarButton(view: YoGlView): RsButton() {

    private val panelView: YoGlView = view
    private val mapIcon: TextureDisplayObject = YoStage.getInstance().textureRepo.getTexture("ic_map_white_24dp")
    private val radarIcon: TextureDisplayObject = YoStage.getInstance().textureRepo.getTexture("ic_radar_white_24dp")
    /**
     * Written on the Clock thread by updateRadarEnabled and read after the post by
     * applyRadarVisibility; until then the button's visibility is untouched.
     */
    private var radarEnabled: Boolean = false

    init {
        isInteractive = true
        setMotionConsumed(true)

        dataSource = panelView.screen.hudReadConflict
        content = mapIcon
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.threadController.post { registerListeners() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.threadController.post { unregisterListeners() }
    }

    override fun onClick() {
        Clock.threadController.post { openRadar() }
    }

    private fun openRadar() {
        Analytics2.logEvent("radar_button_action", null)
        // Marks the radarButton feature as seen before the view's settings open the radar screen.
        GeneralOptions.markFeatureSeen("radarButton")
        panelView.settings.showRadar()
    }

    private val configListener: () -> Unit = { onConfigChange() }

    private fun onConfigChange() {
        updateIcon()
        updateRadarEnabled()
    }

    private fun registerListeners() {
        // Registration is posted, so the button may already be disposed when this runs; in that
        // case nothing is subscribed and no icon or visibility is computed.
        if (isDisposed) return
        val locationManager = YoModel.locationManager
        locationManager.geoEvent.add(this.locationListener)
        val remoteConfig = YoModel.remoteConfig
        remoteConfig.onChange.add(this.configListener)
        updateIcon()
        updateRadarEnabled()
    }

    private fun unregisterListeners() {
        val locationManager = YoModel.locationManager
        locationManager.geoEvent.remove(this.locationListener)
        val remoteConfig = YoModel.remoteConfig
        remoteConfig.onChange.remove(this.configListener)
    }

    private val locationListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateIcon()
        }
    }

    private fun updateIcon() {
        Clock.threadController.start()
        val locationManager = YoModel.locationManager
        // A selected location id that resolves to null is treated as a broken state and throws.
        val locationId = locationManager.resolveId(locationManager.selectedLocationId)
            ?: throw IllegalStateException("Required value was null.")
        val info = LocationCache.findInfo(locationId)
        // A location missing from LocationCache gets the map icon. A cached one gets the radar
        // icon if it was auto-detected or its id passes CountryIds.isSupportedCountry, so any
        // auto-detected location shows radar.
        val isGeo = if (info == null) {
            false
        } else {
            info.isAutoDetected || CountryIds.isSupportedCountry(info.locationId)
        }
        threadController.post {
            applyIcon(isGeo)
        }
    }

    private fun applyIcon(geo: Boolean) {
        if (isDisposed) return

        content = when (geo) {
            true -> radarIcon
            else -> mapIcon
        }
    }

    private fun updateRadarEnabled() {
        Clock.threadController.start()
        // All conditions must hold: displayDensity is neither 3 nor 2, the radar store is
        // available, and both remote-config booleans are true. Density 2 alone hides the button
        // whatever the config says.
        radarEnabled =
            panelView.displayDensity != 3 && panelView.displayDensity != 2 &&
                    StoreConfig.isRadarStoreAvailable()
                    && YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")
                    && YoModel.remoteConfig.getBoolean("show_radar_button")
        threadController.post {
            applyRadarVisibility()
        }
    }

    private fun applyRadarVisibility() {
        if (isDisposed) return

        isVisible = radarEnabled
    }

    private var buttonName = "round-button"
    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(name: String) {
        this.buttonName = name
    }

}
