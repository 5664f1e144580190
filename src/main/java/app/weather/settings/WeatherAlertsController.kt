/*
 * Opens a single weather alert. It loads the cached current-weather record for an abstract
 * location id, picks the alert with the given id out of its alert report, and publishes the report
 * on loadSignal and the area name on subtitleSignal. It then marks that alert as read through the
 * alert settings and fires their change notifications. onDispose sets a flag, so a result that
 * arrives after disposal is dropped before anything is published.
 */
package app.weather.settings

import app.locale.LocaleManager
import app.weather.alert.AlertReport
import app.weather.alert.WeatherAlert
import app.weather2.AppSettings
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.lib.mp.ui.ScopedViewModel
import weather2.CurrentWeather
import weather2.WeatherCacheLoadTask

class WeatherAlertsController : ScopedViewModel() {

    private var alertId: String? = null
    private var abstractId: String? = null
    /**
     * Set by onDispose and checked first in the load callback.
     */
    private var disposed = false

    val title: String = LocaleManager.translate("Weather Alerts")
    var selectedAlert: WeatherAlert? = null
        private set
    val loadSignal = FunctionSignal()
    /**
     * Cleared to null on each result and set to the report's area name only when a report exists.
     */
    val subtitleSignal = ObservableValue<String?>(null)


    /**
     * Each call starts its own task; if two overlap, each callback runs, and the last one to
     * finish sets selectedAlert and the subtitle.
     */
    fun loadAlert(abstractId: String, alertId: String) {
        this.abstractId = abstractId
        this.alertId = alertId
        val request = AppSettings.createRequest(abstractId, "current")
        val task = WeatherCacheLoadTask(request)
        task.setOnFinishCallbackFun { event ->
            val task = (event.task as WeatherCacheLoadTask)
            val weather = task.record
            if (disposed) return@setOnFinishCallbackFun
            subtitleSignal.value = null
            // A missing record is only logged, and loadSignal is not emitted.
            if (weather == null) {
                Logger.reportException(IllegalStateException("record is null"))
                return@setOnFinishCallbackFun
            }
            val alertReport = (weather as CurrentWeather).alertReport
            // Null when the report or the id is absent; marking the alert read is then skipped
            // after the report has been emitted.
            selectedAlert = alertReport?.alerts?.find { it.id == alertId }
            // Emitted even when the report is null, so listeners receive null before the error is
            // logged.
            loadSignal.emit(alertReport)
            if (alertReport == null) {
                Logger.reportException(IllegalStateException("alertReport is null"))
                return@setOnFinishCallbackFun
            }
            subtitleSignal.value = alertReport.area?.name
            val alertManager = AppSettings.getSettings()
            val alert = selectedAlert ?: return@setOnFinishCallbackFun
            // The alert is marked read, its own change is notified, and then the settings notify
            // if dirty, in that order.
            val notification = alertManager.getOrCreateAlert(alert)
            notification.setRead(true)
            notification.notifyIfChanged()
            alertManager.notifyIfDirty()
        }
        task.start()
    }

    override fun onDispose() {
        disposed = true
    }

}
