/*
 * Shows a round HUD button that opens weather reporting through the view's settings. While on
 * stage it listens to location geo events, option changes and the stage's interactive events.
 * Location and option events recompute whether reporting applies: the home location must be
 * selected, the device must not be a TV, and the display density must be neither 2 nor 3. The
 * result reaches the button on its thread controller. Visibility additionally needs isInteractive2
 * on phones.
 */
package app.tablet

import app.analytics.Analytics2
import device.DeviceInfo
import xd.YoGlView
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import app.button.RsButton
import runtime.Clock
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class WeatherReportButton(private val view: YoGlView) : RsButton() {
    private var available = false
    private var reportable = false // location and homeplace only
    private val locationListener = ObjectEventListener<Any?> { updateAvailability() }

    private val optionsListener = SimpleEventListener { updateAvailability() }

    init {
        setMotionConsumed(true)
        colorName = YoStage.instance.colorScheme.getColor("report_weather");
        dataSource = view.screen.hudReadConflict
    }

    private fun reportWeather() {
        Analytics2.logEvent("ugc_weather_button_action", null)
        GeneralOptions.markFeatureSeen("reportWeatherButton")
        view.settings.reportWeather()
    }

    /**
     * The isDisposed check stops a queued main-thread task from subscribing a disposed button.
     * Availability is computed before subscribing, so the first state needs no event.
     */
    private fun subscribeListeners() {
        if (isDisposed()) return
        updateAvailability()
        YoModel.locationManager.geoEvent.add(locationListener)
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun unsubscribeListeners() {
        YoModel.locationManager.geoEvent.remove(locationListener)
        YoModel.options.onChange.unsubscribe(optionsListener)
    }

    /**
     * The result is computed on the calling thread and copied into available only on the button's
     * thread controller, which skips disposed buttons.
     */
    private fun updateAvailability() {
        Clock.mainThread().start()
        val home = YoModel.locationManager.selectedLocationId == "#home"
        reportable = view.displayDensity != 3 && view.displayDensity != 2 && DeviceInfo.supportsReporting() && home
        threadController.run {
            applyAvailability()
        }
    }

    private fun applyAvailability() {
        if (isDisposed()) return
        available = reportable
        updateVisibility()
    }

    private fun onOrientationChange(e: Any?) {
        updateVisibility()
    }

    private fun updateVisibility() {
        // Off phones only availability counts; on phones the stage must also be in its interactive
        // state.
        isVisible = available && (!DeviceInfo.isPhone() || requireStage().isInteractive2)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.mainThread().run { subscribeListeners() }
        requireStage().interactiveEvents.connectFunction(::onOrientationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().interactiveEvents.disconnectFunction(::onOrientationChange)
        Clock.mainThread().run { unsubscribeListeners() }
    }

    /**
     * Logs the action, marks the feature seen, then opens reporting, all on the main thread.
     */
    override fun onClick() {
        Clock.mainThread().run {
            reportWeather()
        }
    }

    override fun getStyleName(): String = "round-button"
}

/**
 * A weather report is written on a touch screen; a TV has none.
 */
private fun DeviceInfo.supportsReporting(): Boolean = !isTv()
