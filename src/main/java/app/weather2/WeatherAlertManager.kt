/*
 * Holds per-alert WeatherAlertInfo records by id and emits one changeEvent when any of them
 * changes. Each record's changeEvent is wired to onInfoChange, which marks the manager dirty and
 * calls notifyIfDirty. notifyIfDirty first drops expired records and then emits if dirty.
 * loadAlerts and writeTo convert the collection to and from an "alerts" JSON array.
 */
package app.weather2

class WeatherAlertManager {
    private var alerts: MutableMap<kotlin.String, app.weather2.WeatherAlertInfo> = kotlin.collections.LinkedHashMap()
    private var dirty = false
    @JvmField
    var changeEvent = rs.core.event.ActionSignal()

    private fun markDirty() {
        dirty = true
    }

    private fun onInfoChange(alert: app.weather2.WeatherAlertInfo) {
        markDirty()
        notifyIfDirty()
    }

    private fun removeExpired() {
        val alerts = alerts
        // Iterates a snapshot of the keys so entries can be removed from the map inside the loop.
        for (id in alerts.keys.toSet()) {
            val alert = alerts[id]
            if (alert != null && alert.isExpired()) {
                alert.changeEvent.disconnectFunction(::onInfoChange)
                alerts.remove(id)
            }
        }
    }

    fun notifyIfDirty() {
        // Pruning runs on every call, even when nothing is dirty.
        removeExpired()
        if (dirty) {
            dirty = false
            changeEvent.emit()
        }
    }

    /** The stored state of each alert, by alert id. */
    val alertStates: Map<kotlin.String, app.weather2.WeatherAlertInfo>
        get() = alerts

    fun find(id: kotlin.String): app.weather2.WeatherAlertInfo? = getAlert(id)

    fun getAlert(id: kotlin.String): app.weather2.WeatherAlertInfo? {
        return alerts[id]
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect the manager
     * directly; loadAlerts swaps in a new map, after which an older reference is stale.
     */
    val allAlerts: MutableMap<kotlin.String, app.weather2.WeatherAlertInfo>
        get() = alerts

    fun loadAlerts(root: kotlinx.serialization.json.JsonElement?) {
        val array = app.json.JsonUtils.getArray(root, "alerts")
        val map = kotlin.collections.LinkedHashMap<kotlin.String, app.weather2.WeatherAlertInfo>()
        if (array != null) {
            for (element in array) {
                // Every array element is cast to JsonObject, so a non-object element throws here.
                val alert = app.weather2.WeatherAlertInfo.fromJson(element as kotlinx.serialization.json.JsonObject)
                if (alert != null) {
                    map.put(alert.id, alert)
                    alert.changeEvent.connectFunction(::onInfoChange)
                }
            }
        }
        // Replaces the whole collection; entries from before the load are no longer reachable
        // through this manager.
        alerts = map
    }

    fun getOrCreateAlert(alert: app.weather.alert.WeatherAlert): app.weather2.WeatherAlertInfo {
        // An existing record is returned as is; creating a new one does not mark the manager dirty
        // or emit.
        return alerts[alert.id] ?: run {
            // Kept for one day past the alert's own expiry
            val info = app.weather2.WeatherAlertInfo(alert.id, alert.effectiveExpires + 86400000)
            info.changeEvent.connectFunction(::onInfoChange)
            alerts.put(alert.id, info)
            info
        }
    }

    fun writeTo(parent: kotlin.collections.MutableMap<kotlin.String, kotlinx.serialization.json.JsonElement>) {
        val list = kotlin.collections.ArrayList<kotlinx.serialization.json.JsonElement>()
        // LinkedHashMap keeps insertion order, so alerts are written in the order they were loaded
        // or created.
        for ((_, alert) in alerts) {
            val alertMap = kotlin.collections.LinkedHashMap<kotlin.String, kotlinx.serialization.json.JsonElement>()
            alert.writeTo(alertMap)
            list.add(kotlinx.serialization.json.JsonObject(alertMap))
        }
        app.json.JsonUtils.putArray(parent, "alerts", kotlinx.serialization.json.JsonArray(list))
    }
}
