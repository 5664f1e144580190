/*
 * Holds the state of one location: coordinates, altitude, accuracy, location id, city-id
 * timestamps, landscape, season and the provider ids for current and forecast requests. Most
 * accesses go through checkThread, which defers to Clock.instance() except while applyJson runs. A
 * change made through a setter opens a PendingDelta via ensureDelta, and flushDelta later hands
 * that single accumulated delta to changeEvent listeners and clears it. writeTo and applyJson
 * convert the state to and from JSON, with applyJson optionally drawing the location fields from a
 * fallback object.
 */
package location

import app.json.JsonUtils
import yo.core.location.LocationManager
import app.time.TimeUtils
import runtime.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal

class LocationInfo() {
    /**
     * Latitude and longitude can only change together through setLatitudeLongitude; NaN means
     * unset.
     */
    var longitude: Double = Double.NaN
        get() {
            checkThread()
            return field
        }
        private set

    var latitude: Double = Double.NaN
        get() {
            checkThread()
            return field
        }
        private set

    var altitude: Double = Double.NaN
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            // Double and Float comparison here follows IEEE rules, so assigning NaN while the
            // value is already NaN does not return early and still opens a delta.
            if (field == value) return
            field = value
            // Altitude, accuracy and the coordinates only open a delta, while the other fields
            // also set isChanged on it.
            ensureDelta()
        }

    var accuracy: Float = Float.NaN
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta()
        }

    var firstCityIdTimestamp: Long = 0
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta().isChanged = true
        }

    var lastCityIdTimestamp: Long = 0
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta().isChanged = true
        }

    var landscape: String? = null
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta().isChanged = true
        }

    /**
     * Unlike the other properties, reading this one skips the thread check.
     */
    var isLandscapeOverridesLocation: Boolean = false
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta().isChanged = true
        }

    /**
     * Reached through getProviderId and setProviderId with request id "current" or "forecast"; an
     * empty string is stored as null.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null

    var seasonId: String? = null
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta().isChanged = true
        }

    val changeEvent = FunctionSignal()
    /**
     * While true, checkThread returns without checking, so the property accesses inside applyJson
     * skip the thread check.
     */
    private var deserializing: Boolean = false

    var locationId: String? = null
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            if (field == value) return
            field = value
            ensureDelta().isChanged = true
        }

    private var pendingDelta: PendingDelta? = null

    // Thread check is skipped while the object is being deserialized
    private fun checkThread() {
        if (deserializing) return
        var clock = Clock.instance()
        clock.checkThread()
    }

    fun writeTo(parent: MutableMap<String, JsonElement>) {
        checkThread()
        // Coordinates are written only as a pair, and altitude and accuracy only when set, so NaN
        // never reaches the JSON.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            JsonUtils.putString(parent, "latitude", LocationManager.formatLatitude(latitude))
            JsonUtils.putString(parent, "longitude", LocationManager.formatLongitude(longitude))
        }
        if (!altitude.isNaN()) {
            JsonUtils.putString(parent, "altitude", LocationManager.formatCoordinate(altitude))
        }
        if (!accuracy.isNaN()) {
            JsonUtils.putString(parent, "accuracy", LocationManager.formatCoordinate(accuracy.toDouble()))
        }
        JsonUtils.putString(parent, "locationId", locationId)
        JsonUtils.putString(parent, "firstCityIdTimestamp", TimeUtils.formatDateTime(firstCityIdTimestamp))
        JsonUtils.putString(parent, "lastCityIdTimestamp", TimeUtils.formatDateTime(lastCityIdTimestamp))
        JsonUtils.putString(parent, "landscape", landscape)
        JsonUtils.putBoolean(parent, "landscapeOverridesLocation", isLandscapeOverridesLocation, false)
        JsonUtils.putString(parent, "currentProviderId", currentProviderId)
        JsonUtils.putString(parent, "forecastProviderId", forecastProviderId)
        JsonUtils.putString(parent, "seasonId", seasonId)
    }

    fun flushDelta() {
        checkThread()
        // The delta is cleared before dispatch, so changes made by listeners during dispatch start
        // a new delta instead of joining the one being delivered.
        val file = pendingDelta ?: return
        val event = DeltaEvent(Event.create(), file)
        pendingDelta = null
        changeEvent.dispatch(event)
    }

    fun getProviderId(requestId: String): String? {
        checkThread()
        if ("current" == requestId) {
            return currentProviderId
        } else if ("forecast" == requestId) {
            return forecastProviderId
        }
        // Any request id other than the two known ones yields null.
        return null
    }

    fun applyJson(parent: JsonObject?, fallback: JsonObject?): Boolean {
        deserializing = true
        if (parent == null) return false
        landscape = JsonUtils.getString(parent, "landscape")
        isLandscapeOverridesLocation = JsonUtils.getBoolean(parent, "landscapeOverridesLocation", false)
        currentProviderId = JsonUtils.getString(parent, "currentProviderId")
        forecastProviderId = JsonUtils.getString(parent, "forecastProviderId")
        // Empty provider ids are normalized to null, matching setProviderId.
        if ("" == currentProviderId) {
            currentProviderId = null
        }
        if ("" == forecastProviderId) {
            forecastProviderId = null
        }
        // Landscape and provider ids always come from parent, while the location fields below come
        // from fallback whenever one is given.
        var result = parent
        if (fallback != null) result = fallback
        var longitude = JsonUtils.getDouble(result, "longitude")
        var latitude = JsonUtils.getDouble(result, "latitude")
        // locationId and both timestamps are read only when both coordinates are present;
        // otherwise they keep their current values.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            // These setters still open deltas during deserialization; the flag only suppresses
            // thread checks.
            setLatitudeLongitude(latitude, longitude)
            locationId = JsonUtils.getString(result, "locationId")
            firstCityIdTimestamp = TimeUtils.parseDateTime(JsonUtils.getString(result, "firstCityIdTimestamp"))
            lastCityIdTimestamp = TimeUtils.parseDateTime(JsonUtils.getString(result, "lastCityIdTimestamp"))
        }
        altitude = JsonUtils.getDouble(result, "altitude")
        accuracy = JsonUtils.getFloat(result, "accuracy")
        seasonId = JsonUtils.getString(result, "seasonId")
        deserializing = false
        return true
    }

    /**
     * Creates the delta lazily, so all changes between two flushDelta calls share one
     * PendingDelta.
     */
    fun ensureDelta(): PendingDelta {
        checkThread()
        var file = pendingDelta
        if (file == null) {
            file = PendingDelta()
            pendingDelta = file
        }
        return file
    }

    fun setLatitudeLongitude(latitude: Double, longitude: Double) {
        checkThread()
        if (latitude == this.latitude && longitude == this.longitude) return
        this.latitude = latitude
        this.longitude = longitude
        ensureDelta()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        checkThread()
        var providerId2 = providerId
        // An empty provider id is logged as an exception and then treated as null rather than
        // rejected.
        if ("" == providerId2) {
            Logger.setContext("requestId", requestId)
            Logger.logException(IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"))
            providerId2 = null
        }
        var current = getProviderId(requestId)
        // The no-change check runs before the request id is validated, so setProviderId("other",
        // null) returns here because getProviderId gives null for unknown ids, and only a
        // differing value reaches the throw.
        if (current == providerId2) return
        if(requestId=="current") {
            currentProviderId = providerId2
        } else if(requestId=="forecast") {
            forecastProviderId = providerId2
        } else {
            throw IllegalStateException("Unexpected providerId=" + providerId2)
        }
        ensureDelta().isChanged = true
    }

    public override fun toString(): String {
        checkThread()
        return "locatoinId=" + locationId + " latitude=" + latitude + "\nlongitude=" + longitude + "\naltitude=" + altitude + "\naccuracy=" + accuracy + "\nlandscape=" + landscape + "\ncurrentProviderId=" + currentProviderId + "\nforecastProviderId=" + forecastProviderId + "\nseasonId=" + seasonId
    }
}
