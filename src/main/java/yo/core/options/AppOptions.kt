/*
 * Mirrors the section's JSON in one ordered map. Reading replaces the whole map and writing copies
 * every entry back, so keys without accessors here survive a round trip. Each typed getter reads a
 * primitive and falls back to its default, and each setter goes through put, which removes the key
 * on null and reports old and new values to invalidateOnChange.
 */
package yo.core.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The "app" section of the options: flags, counters and ids the app keeps between launches, each
 * under its own key. A key that was never written reads as its default.
 */
object AppOptions : OptionsBase("app") {
    private val values = LinkedHashMap<String, JsonElement>()

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    const val newLandscapesCheckInterval = 24L * 60 * 60 * 1000
    private const val DAY_MS = 24L * 60 * 60 * 1000

    override fun doReadJson(json: JsonObject?) {
        // Clearing first means a key missing from the new JSON does not outlive the read. A null
        // section leaves every key at its default.
        values.clear()
        if (json != null) {
            values.putAll(json)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        parent.putAll(values)
    }

    private fun put(key: String, value: JsonElement?) {
        val old = values[key]
        // Removing the key, rather than storing JsonNull, makes the getters return their defaults
        // again.
        if (value == null || value is JsonNull) {
            values.remove(key)
        } else {
            values[key] = value
        }
        // Reads the stored value back, so a removal reports null as the new value.
        invalidateOnChange(old, values[key])
    }

    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean {
        // A key that holds no primitive, or a primitive that is not a boolean, reads as the
        // default.
        return (values[key] as? JsonPrimitive)?.booleanOrNull ?: default
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        put(key, JsonPrimitive(value))
    }

    private fun getLong(key: String, default: Long): Long {
        // A value that is not a number reads as the default.
        return (values[key] as? JsonPrimitive)?.longOrNull ?: default
    }

    private fun setLong(key: String, value: Long) {
        put(key, JsonPrimitive(value))
    }

    private fun getString(key: String): String? {
        // JsonNull reads as null. A number stored under the key reads as its text.
        return (values[key] as? JsonPrimitive)?.contentOrNull
    }

    private fun setString(key: String, value: String?) {
        // A null value removes the key.
        put(key, value?.let { JsonPrimitive(it) })
    }

    @JvmStatic
    fun domainOverride(): String? = getString("domainOverride")

    @JvmStatic
    fun setDomainOverride(value: String?) = setString("domainOverride", value)

    @JvmStatic
    fun systemDomain(): String? = getString("domain")

    @JvmStatic
    fun setDomain(value: String?) = setString("domain", value)

    @JvmStatic
    fun setTimestamp(value: Long) = setLong("domainTimestamp", value)

    @JvmStatic
    fun clientId(): String? = getString("cid")

    @JvmStatic
    fun getCid(): String? = clientId()

    @JvmStatic
    fun getServer(): String? = getString("server")

    @JvmStatic
    fun setServer(value: String?) = setString("server", value)

    @JvmStatic
    fun serverName(): String? = getString("serverName")

    @JvmStatic
    fun readIndex(): Long = getLong("landscapeIndex", 0L)

    @JvmStatic
    fun writeIndex(value: Long) = setLong("landscapeIndex", value)

    @JvmStatic
    fun getLandscapeCounter(): Long = getLong("landscapeCounter", 0L)

    @JvmStatic
    fun writeCounter(value: Long) = setLong("landscapeCounter", value)

    @JvmStatic
    fun isPurchased(): Boolean = getBoolean("purchased", false)

    /**
     * The new-landscapes notice is pending: the new landscapes check marks it
     * (setNewLandscapesNotificationPending), the startup guide reads it here and the guide's
     * finish clears it (setNewLandscapesSeen(false)); one key for the one flag.
     */
    @JvmStatic
    fun hasPendingLandscapeUpdate(): Boolean = getBoolean("newLandscapesNotificationPending", false)

    @JvmStatic
    fun setPendingLandscapeUpdate(value: Boolean) = setNewLandscapesNotificationPending(value)

    /**
     * The launch count comes from LaunchOptions, not from this section.
     */
    @JvmStatic
    fun getLaunchCount(): Long = LaunchOptions.getLaunchCount()

    @JvmStatic
    fun setNewLandscapesSeen(value: Boolean) = setNewLandscapesNotificationPending(value)

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) = setBoolean("newLandscapesNotificationPending", value)

    /**
     * This is 0 until a check sets it, so shouldSkipNewLandscapesCheck is false before the first
     * check.
     */
    @JvmStatic
    fun getNextNewLandscapesCheckTime(): Long = getLong("nextNewLandscapesCheckTime", 0L)

    @JvmStatic
    fun setNextNewLandscapesCheckTime(value: Long) = setLong("nextNewLandscapesCheckTime", value)

    /**
     * The check is skipped until the time set by the last check has come.
     */
    @JvmStatic
    fun shouldSkipNewLandscapesCheck(): Boolean = System.currentTimeMillis() < getNextNewLandscapesCheckTime()

    @JvmStatic
    fun getLastExitTime(): Long = getLong("lastExitTime", 0L)

    @JvmStatic
    fun setLastExitTime(value: Long) = setLong("lastExitTime", value)

    var migrationDone: Boolean
        get() = getBoolean("migrationDone", false)
        set(value) = setBoolean("migrationDone", value)

    val isLegacyStorage: Boolean
        get() = getBoolean("legacyStorage", false)

    /**
     * Reads as an empty string until setInstallationId runs.
     */
    @JvmStatic
    fun getInstallationId(): String = getString("installationId") ?: ""

    @JvmStatic
    fun setInstallationId(value: String) = setString("installationId", value)

    @JvmStatic
    fun getNextPurgeTime(): Long = getLong("nextPurgeTime", 0L)

    @JvmStatic
    fun setNextPurgeTime(value: Long) = setLong("nextPurgeTime", value)

    /**
     * Whole days since the first launch recorded the install time.
     */
    @JvmStatic
    fun getInstallDays(): Long {
        var installTime = getLong("installTime", 0L)
        // The first call records the current time as the install time and returns 0. Because it
        // writes, that call also goes through invalidateOnChange.
        if (installTime == 0L) {
            installTime = System.currentTimeMillis()
            setLong("installTime", installTime)
        }
        // Integer division rounds down. For example, 10 days and 5 hours gives (864,000,000 +
        // 18,000,000) / 86,400,000 = 10.
        return (System.currentTimeMillis() - installTime) / DAY_MS
    }

    @JvmStatic
    fun getForecastId(): Long = getLong("forecastId", 0L)

    @JvmStatic
    fun setForecastId(value: Long) = setLong("forecastId", value)

    @JvmStatic
    fun getLegacyForecastId(): Long = getLong("legacyForecastId", 0L)

    @JvmStatic
    fun isStationPrefixesFixed(): Boolean = getBoolean("stationPrefixesFixed", false)

    @JvmStatic
    fun markMigrated(value: Boolean) = setBoolean("stationPrefixesFixed", value)

    @JvmStatic
    fun isLocationOnboardingStarted(): Boolean = getBoolean("locationOnboardingStarted", false)

    @JvmStatic
    fun setLocationOnboardingStarted(value: Boolean) = setBoolean("locationOnboardingStarted", value)

    @JvmStatic
    fun isLocationPermissionAsked(): Boolean = getBoolean("locationPermissionAsked", false)

    /**
     * Unlike the other flags, this one defaults to true.
     */
    @JvmStatic
    fun isAdsAllowed(): Boolean = getBoolean("adsAllowed", true)

    @JvmStatic
    fun getBannerAdProviderIds(): String? = getString("bannerAdProviderIds")

    @JvmStatic
    fun setBannerAdProviderIds(value: String?) = setString("bannerAdProviderIds", value)

    @JvmStatic
    fun getBannerAdProviderState(): String? = getString("bannerAdProviderState")

    @JvmStatic
    fun setBannerAdProviderState(value: String?) = setString("bannerAdProviderState", value)

    @JvmStatic
    fun getRewardedAdProviderIds(): String? = getString("rewardedAdProviderIds")

    @JvmStatic
    fun setRewardedAdProviderIds(value: String?) = setString("rewardedAdProviderIds", value)

    @JvmStatic
    fun getRewardedStartAdProviderId(): String? = getString("rewardedStartAdProviderId")

    @JvmStatic
    fun setRewardedStartAdProviderId(value: String?) = setString("rewardedStartAdProviderId", value)

    @JvmStatic
    fun getNativeSplashAdProviderIds(): String? = getString("nativeSplashAdProviderIds")

    @JvmStatic
    fun setNativeSplashAdProviderIds(value: String?) = setString("nativeSplashAdProviderIds", value)

    @JvmStatic
    fun getNativeSplashStartAdProviderId(): String? = getString("nativeSplashStartAdProviderId")

    @JvmStatic
    fun setNativeSplashStartAdProviderId(value: String?) = setString("nativeSplashStartAdProviderId", value)

    /**
     * A null id removes the key.
     */
    @JvmStatic
    fun saveHomeLandscape(landscapeId: String?) = setString("homeLandscape", landscapeId)

    /**
     * The launch count the offer counters in GeneralOptions are measured against.
     */
    val gmtNow: Long
        get() = getLaunchCount()
}
