package app.tablet

import app.landscape.effects.LandscapePanel
import runtime.Clock
import app.window.AppWindow
import rs.core.event.FunctionSignal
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

/**
 * The no-argument listeners the panel keeps on a signal of the window's weather, each connected
 * through one function of the signal's own form.
 */
private class WindowWeatherListeners(signal: FunctionSignal) {
    private val signalRef = java.lang.ref.WeakReference(signal)
    private val connected = HashMap<() -> Unit, (Any?) -> Unit>()

    fun add(listener: () -> Unit) {
        if (connected.containsKey(listener)) return
        val f: (Any?) -> Unit = { listener() }
        connected[listener] = f
        signalRef.get()?.connectFunction(f)
    }

    fun remove(listener: () -> Unit) {
        val f = connected.remove(listener) ?: return
        signalRef.get()?.disconnectFunction(f)
    }
}

private val windowWeatherListeners = java.util.WeakHashMap<FunctionSignal, WindowWeatherListeners>()

private fun listenersOf(signal: FunctionSignal): WindowWeatherListeners =
    windowWeatherListeners.getOrPut(signal) { WindowWeatherListeners(signal) }

/** The weather of the window's location changed (loaded, updated or failed). */
private val AppWindow.weatherSignal: WindowWeatherListeners
    get() = listenersOf(getProvider().location.weather.weatherSignal)

/** The weather alerts report of the window's location changed. */
private val AppWindow.alertsSignal: WindowWeatherListeners
    get() = listenersOf(getProvider().location.weather.dataSignal)

/**
 * The window shows weather for its location: the landscape's loading state is shown beside it
 * only then (while there is none, the weather panel's state is the one to read).
 */
private fun AppWindow.isWeatherVisible(): Boolean = getProvider().location.weather.getProviderWeather() != null
