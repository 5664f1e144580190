/*
 * Tracks read and notified flags for a single weather alert, identified by id, together with an
 * expiry time, and round-trips them through JSON. Changing either flag to a new value emits
 * changeEvent with the alert itself. Setting a flag to its current value does nothing. fromJson
 * rebuilds an alert or logs and returns null when a required key is missing.
 */
package app.weather2

import app.analytics.Logger
import rs.core.event.FunctionSignal

class WeatherAlertInfo(val id: String, private val expiresGmt: Long) {
    private var pendingNotify = false
    @JvmField
    var changeEvent: FunctionSignal = FunctionSignal()
    private var read = false
    private var notified = false

    private fun markChanged() {
        pendingNotify = true
    }

    /**
     * The pending flag is cleared before emitting, so a listener that changes a flag again gets
     * its own emit.
     */
    fun notifyIfChanged() {
        if (pendingNotify) {
            pendingNotify = false
            changeEvent.emit(this)
        }
    }

    fun isExpired(): Boolean {
        if (app.time.TimeUtils.isUndefined(expiresGmt)) {
            // Throws rather than guessing when the expiry time could not be parsed.
            throw IllegalStateException("expirationGmt is NaN")
        }
        return app.time.TimeUtils.now() > expiresGmt
    }

    fun isNotified(): Boolean {
        return notified
    }

    fun isRead(): Boolean {
        return read
    }

    fun setNotified(notified: Boolean) {
        // An unchanged value returns early, so listeners hear only real changes.
        if (this.notified == notified) return
        this.notified = notified
        markChanged()
        notifyIfChanged()
    }

    fun setRead(read: Boolean) {
        if (this.read == read) return
        this.read = read
        markChanged()
        notifyIfChanged()
    }

    fun writeTo(map: kotlin.collections.MutableMap<kotlin.String, kotlinx.serialization.json.JsonElement>) {
        app.json.JsonUtils.putString(map, "id", id)
        app.json.JsonUtils.putString(map, "expires", app.time.TimeUtils.formatGmt(expiresGmt))
        app.json.JsonUtils.putBoolean(map, "read", read)
        app.json.JsonUtils.putBoolean(map, "notified", notified)
    }

    companion object {

        fun fromJson(json: kotlinx.serialization.json.JsonObject): WeatherAlertInfo? {
            val id = app.json.JsonUtils.getString(json, "id")
            if (id == null) {
                Logger.recordException(IllegalStateException("id missing"))
                return null
            }
            val expires = app.json.JsonUtils.getString(json, "expires")
            if (expires == null) {
                Logger.recordException(IllegalStateException("expires missing"))
                return null
            }
            val weatherAlert = WeatherAlertInfo(id, app.time.TimeUtils.parseGmt(expires))
            // Runs on a fresh object before any listener can be connected, so restoring flags from
            // JSON emits to no one.
            weatherAlert.setRead(app.json.JsonUtils.getBoolean(json, "read"))
            weatherAlert.setNotified(app.json.JsonUtils.getBoolean(json, "notified"))
            return weatherAlert
        }
    }
}
