/*
 * Redraws the panel's weather view without changing any flags.
 */
package app.weather5

import platform.ExecutionMode

class ResetRunnable(private val panel: WeatherStatePanel) : ExecutionMode {
    override fun run() {
        panel.updateWeatherView()
    }
}
