/*
 * Marks the panel as updating, then redraws its weather view.
 */
package app.weather5

import platform.ExecutionMode

class EnableRunnable(private val panel: WeatherStatePanel) : ExecutionMode {
    override fun run() {
        panel.isUpdating = true
        panel.updateWeatherView()
    }
}
