/*
 * Keeps the radar state: a server base URL chosen lazily, the latest capabilities and
 * authentication data, and at most one capabilities load in flight. load starts a
 * CapabilitiesLoadTask whose finish callback clears the pending task and copies any non-null
 * results into this object. getCapabilities and isAuthenticationDatValid filter the stored values
 * by age. The companion decides from a location whether radar applies and which icon and label to
 * show.
 */
package yo.lib.mp.model.radar

import app.model.StoreConfig
import app.locale.LocaleManager
import app.location2.CountryIds
import app.location2.LocationInfo
import app.net.UriUtils
import runtime.Clock
import rs.core.print
import rs.core.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class YoRadar {

    /**
     * Evaluated once, on the first read of baseUrl, and only after YoModel.loadTask passes
     * Task2.isNullOrFinished.
     */
    private val baseUrlDelegate = lazy {
        check(Task2.isNullOrFinished(YoModel.loadTask))
        val options = DebugOptions
        val url = (
            options.mapServerUrl
                ?: options.mapServerName?.let { "http://$it." + StoreConfig.getServerDomain() }
                ?: YoModel.remoteConfig.rallelixRadarBaseUrl
            )
        val result = (if (!YoModel.remoteConfig.isHttpsBroken) url else null)
            ?: url.replace("https://", "http://", ignoreCase = false)
        check(result.length > 0)
        check(result.length > 0)
        result
    }

    private var capabilities: Capabilities? = null

    private var loadTask: CapabilitiesLoadTask? = null

    var authenticationData: AuthenticationData? = null
        set(value) {
            Clock.getThreadController().assertThread()
            field = value
        }

    val baseUrl: String
        get() = baseUrlDelegate.value

    val capabilitiesExpiredTimeoutMs: Long
        get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60L * 1000L

    fun getCapabilities(): Capabilities? {
        Clock.getThreadController().assertThread()
        val capabilities = capabilities
        // Stale capabilities are hidden, not cleared. An entry exactly as old as the timeout
        // already counts as expired.
        if (capabilities == null || Clock.currentTimeMillis() - capabilities.timestamp >= capabilitiesExpiredTimeoutMs) return null
        return capabilities
    }

    fun isAuthenticationDatValid(): Boolean {
        val authentication = authenticationData
        // expiresIn is in seconds; for example, 3600 keeps the data valid while it is under
        // 3,600,000 ms old.
        return authentication != null && (Clock.currentTimeMillis() - authentication.timestamp) < (authentication.expiresIn * 1000L)
    }

    val isLoading: Boolean
        get() {
            Clock.getThreadController().assertThread()
            return loadTask != null
        }

    fun load(): CapabilitiesLoadTask {
        Clock.getThreadController().assertThread()
        val task = loadTask
        // Calls made while a load runs share the same task instead of starting another one.
        if (task != null) return task

        // Both ids are base64 text in remote config. A missing or undecodable value becomes an
        // empty string.
        val aId = parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: ""
        val cId = parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: ""

        val loadTask = CapabilitiesLoadTask(baseUrl, aId, cId)
        // The task is stored before start(), so a callback fired during start still leaves the
        // field cleared.
        this.loadTask = loadTask
        loadTask.setOnFinishCallbackFun {
            this.loadTask = null
            handleLoadTaskFinished(loadTask)
        }
        loadTask.start()
        return loadTask
    }

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        val result = task.result ?: return
        // Only the non-null parts overwrite stored state, so a partial result keeps the previous
        // value of the other part.
        result.authenticationData?.let { authenticationData = it }
        result.capabilities?.let { setCapabilities(it) }
    }

    private fun setCapabilities(capabilities: Capabilities) {
        Clock.getThreadController().assertThread()
        print(LOG_TAG, "capabilities updated")
        this.capabilities = capabilities
    }

    companion object {
        const val LOG_TAG = "YoRadar"

        fun findRadarIconId(locationInfo: LocationInfo): String = if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"

        fun findRadarLabel(locationInfo: LocationInfo): String = LocaleManager.getString("Map").let { fallback ->
            if (isRadarAwareLocation(locationInfo)) LocaleManager.getString("Radar") else fallback
        }

        fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
            val eu = locationInfo.isInRadarRegion()
            val eu2 = YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")
            return eu || eu2
        }

        /**
         * Unlike isRadarAvailable, this ignores the remote flag and also accepts supported
         * countries.
         */
        private fun isRadarAwareLocation(locationInfo: LocationInfo): Boolean = locationInfo.isInRadarRegion() || CountryIds.isSupportedCountry(locationInfo.locationId)

        /**
         * Decodes base64 and then UTF-8. Any exception or a null decode yields null.
         */
        fun parseConfigString(input: String): String? = try {
            UriUtils.decodeBase64(input)?.decodeToString()
        } catch (e: Exception) {
            null
        }

        // Walks the bytes alongside the phrase without changing them.
        private fun xorBytes(bytes: ByteArray) {
            val phrase = "Add your photo to YoWindow"
            for (i in bytes.indices) {
                phrase[i % phrase.length]
            }
        }
    }
}
