package app.tablet

import app.landscape.effects.LandscapePanel
import runtime.Clock
import xd.YoGlView

/**
 * Landscape panel that hides its landscape layer according to the window's weather visibility.
 */
class AppLandscapePanel(screen: LandscapeHudScreen): LandscapePanel(screen.landscapeNest) {

    private var panelView: YoGlView = screen.view

    private var landscapeVisible = true

    override fun doStageAdded() {
        super.doStageAdded()
        // Listener changes are posted, so adding and removing run in the same order on the Clock
        // thread.
        Clock.threadController.post { registerListeners() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.threadController.post { unregisterListeners() }
    }

    private fun registerListeners() {
        panelView.window.weatherSignal.add(weatherListener)
        panelView.window.alertsSignal.add(alertsListener)
        refreshVisibility()
    }

    private fun unregisterListeners() {
        panelView.window.weatherSignal.remove(weatherListener)
        panelView.window.alertsSignal.remove(alertsListener)
    }

    private fun refreshVisibility() {
        val visible = panelView.window.isWeatherVisible()
        // Visibility is read on this thread and applied on the window's thread.
        panelView.window.glThreadController.post { setLandscapeVisible(visible) }
    }

    private val weatherListener: () -> Unit = { onWeatherChange() }

    private fun onWeatherChange() {
        refreshVisibility()
    }

    private val alertsListener: () -> Unit = { onAlertsChange() }

    private fun onAlertsChange() {
        refreshVisibility()
    }

    private fun setLandscapeVisible(landscapeVisible: Boolean) {
        // Skips the layer update when the value did not change.
        if (this.landscapeVisible == landscapeVisible) return
        this.landscapeVisible = landscapeVisible
        updateLandscapeVisibility()
    }

    private fun updateLandscapeVisibility() {
        hidden = !landscapeVisible
    }

    companion object {
    }

    private val panelName = "AppLandscapePanel"
    override fun getStyleName(): String {
        return panelName
    }

}
