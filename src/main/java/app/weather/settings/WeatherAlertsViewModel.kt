package app.weather.settings

import app.locale.LocaleManager
import app.weather2.AppSettings
import weather2.CurrentWeather
import weather2.WeatherCacheLoadTask
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ScopedViewModel
class WeatherAlertsViewModel : ScopedViewModel() {
    /** Emits the alert report of the loaded weather record. */
    val alertReportData = FunctionSignal()

    /** Localized screen title. */
    val title: String = LocaleManager.getString("Weather Alerts")

    /**
     * Holds the area name of the loaded alert report, or null when no area is known.
     */
    val summaryData = ObservableValue<String?>(null)

    private var abstractId: String? = null
    private var disposed = false

    /**
     * Loads the current weather record for [abstractId] and publishes the parsed alert
     * report into [alertReportData].
     */
    fun loadAlerts(abstractId: String) {
        this.abstractId = abstractId
        val temp = AppSettings.createRequest(abstractId, "current")
        val task = WeatherCacheLoadTask(temp)
        // The callback gets this model passed explicitly, so a finish after dispose is caught by
        // the disposed check.
        task.setOnFinishCallbackFun {
            onAlertRecordLoaded(this, it)
        }
        task.start()
    }

    /**
     * Handles completion of the record load task, emits the alert report signal and marks the
     * alerts that are not expired as read.
     */
    private fun onAlertRecordLoaded(model: WeatherAlertsViewModel, event: TaskEvent) {
        val task = event.task as WeatherCacheLoadTask
        val weatherRecord = task.getRecord()
        // A late finish after onDispose changes no state and emits nothing.
        if (model.disposed) return
        // The old area name is cleared before any early return, so a failed load leaves no stale
        // summary.
        model.summaryData.value = null
        if (weatherRecord == null) {
            Logger.recordException(IllegalStateException("record is null"))
            return
        }
        val alertReport = (weatherRecord as CurrentWeather).alertReport
        // The report is emitted even when null, so observers can show an empty state before the
        // error is logged.
        model.alertReportData.emit(alertReport)
        if (alertReport == null) {
            Logger.recordException(IllegalStateException("alertReport is null"))
            return
        }
        model.summaryData.value = alertReport.area?.name
        val rep = AppSettings.getSettings()
        for (a in alertReport.alerts) {
            // Expired alerts are skipped, so they are neither created in the repository nor marked
            // read.
            if (a.isExpired) continue
            val r = rep.getOrCreateAlert(a)
            r.setRead(true)
            r.notifyIfChanged()
        }
        // Per-alert changes are notified individually, then the repository is told once to flush
        // any dirty state.
        rep.notifyIfDirty()
    }

    /** Marks the view model as disposed so pending async callbacks become no-ops. */
    override fun onDispose() {
        disposed = true
    }
}
