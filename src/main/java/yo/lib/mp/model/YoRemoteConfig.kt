/*
 * Wraps a RemoteConfigProvider whose typed getters read keys straight from the service. A fetch
 * task from createDownloadTask activates the fetched values only on success and then emits
 * onChange. setLoaded emits onChange only when loading turns on. Download timing is kept in
 * companion timestamps shared by every instance: an attempt is stamped when its task is created,
 * and a download only when it succeeds.
 */
package yo.lib.mp.model

import app.analytics.RemoteConfigProvider
import rs.core.event.ActionSignal
import rs.core.task.Task2

/**
 * The app's remote config: named values read from the service by key (defaults from
 * R.xml.remote_config_defaults until a download is activated). onChange is emitted when the
 * defaults are loaded and after each activated download.
 */
class YoRemoteConfig(val service: RemoteConfigProvider) {
    val onChange = ActionSignal()
    private var loaded = false

    val isLoaded: Boolean
        get() = loaded

    fun setLoaded(value: Boolean) {
        // Setting the same value again does nothing, and turning it off never emits.
        if (loaded == value) return
        loaded = value
        if (value) onChange.emit()
    }

    val wasDownloaded: Boolean
        get() = lastDownloadTimestamp != 0L

    /** A download is due once the interval since the last attempt has passed. */
    val isDownloadRequired: Boolean
        get() = DEBUG_NO_CACHE || System.currentTimeMillis() - lastDownloadAttemptTimestamp >= DOWNLOAD_INTERVAL_MS

    fun createDownloadTask(): Task2 {
        // Stamped when the task is made, not when it finishes, so a failed or unstarted task still
        // delays the next download.
        lastDownloadAttemptTimestamp = System.currentTimeMillis()
        service.setDebugMode(DEBUG_NO_CACHE)
        // In debug mode an expiry of 0 asks for fresh values on every fetch.
        val task = service.createFetchTask(if (DEBUG_NO_CACHE) 0L else CACHE_EXPIRATION_SEC)
        task.onFinishCallbackFun = {
            if (task.isSuccess) {
                service.activate()
                lastDownloadTimestamp = System.currentTimeMillis()
                onChange.emit()
            }
        }
        return task
    }

    fun start() {
    }

    fun afterYoModelLoaded() {
    }

    fun getBoolean(key: String): Boolean = service.getBoolean(key)

    fun getString(key: String): String = service.getString(key)

    fun requireString(key: String): String {
        val s = service.getString(key)
        // An empty value throws IllegalStateException naming the key.
        check(s.isNotEmpty()) { "remote config value missing, key=$key" }
        return s
    }

    fun getLongParameter(key: String): Long = service.getLong(key)

    fun isAggressiveBackgroundDownloadAllowed(): Boolean = getBoolean("aggressive_background_download")

    /** Providers listed (comma separated) in limited_background_providers are limited in the background. */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        if (providerId == null) return false
        // Entries are trimmed, so "a, b" lists "b"; a null provider is never limited.
        return getString("limited_background_providers").split(",").map { it.trim() }.contains(providerId)
    }

    /**
     * The key is suffixed per request; for example, requestId "x" reads
     * weather_download_on_user_entrance_timeout_ms_x.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long =
        getLongParameter("weather_download_on_user_entrance_timeout_ms_$requestId")

    val releaseVersionCode: Long
        get() = getLongParameter("release_version_code")

    val isNewReleaseAvailable: Boolean
        get() = getBoolean("new_release_available")

    fun isMandatoryUpdateRequired(): Boolean = getBoolean("mandatory_update_required")

    val isHttpsBroken: Boolean
        get() = getBoolean("https_broken")

    fun toShowPostSplashInterstitial(): Boolean = getBoolean("show_post_splash_interstitial")

    val rallelixRadarBaseUrl: String
        get() = getString("rallelix_radar_base_url")

    val discountPercent: Int
        get() = getLongParameter("discount_percent").toInt()

    val medMaskPercent: Int
        get() = getLongParameter("med_mask_percent").toInt()

    val canUnlockForRu: Boolean
        get() = getBoolean("can_unlock_for_ru")

    companion object {
        @JvmField
        var DEBUG_NO_CACHE = false
        private const val CACHE_EXPIRATION_SEC = 12L * 60 * 60
        private const val DOWNLOAD_INTERVAL_MS = CACHE_EXPIRATION_SEC * 1000
        private var lastDownloadAttemptTimestamp = 0L
        private var lastDownloadTimestamp = 0L

        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            lastDownloadAttemptTimestamp = 0L
        }
    }
}
