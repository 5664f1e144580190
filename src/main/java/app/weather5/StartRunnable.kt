/*
 * Sets the loading flag and clears updating. While loading, it restarts the update timer at 3000
 * ms if useLongDelay is set, else 1000 ms, then redraws.
 */
package app.weather5

import platform.ExecutionMode

class StartRunnable(private val panel: WeatherStatePanel, private val loading: Boolean) : ExecutionMode {
    override fun run() {
        panel.isLoading = loading
        panel.isUpdating = false
        if (loading) {
            panel.updateTimer.setDelay(if (panel.useLongDelay) 3000L else 1000L)
            panel.updateTimer.start()
            panel.updateTimer.reset()
        }
        panel.updateWeatherView()
    }
}
