/*
 * Describes one weather request for a location id and a request kind, with mutable flags that
 * steer cache handling. The constructor resolves the abstract id through the location manager and
 * qualifies the result. It throws when resolution gives null or the stripped abstract id is empty.
 */
package app.weather2

import app.location2.GeoIdUtils
import app.model.StoreConfig
import runtime.Clock
import app.time.ParamsFormatter

class WeatherRequest
constructor(
    val abstractId: String,
    val requestId: String,
    val clientParam: String?
) {
    val resolvedId: String

    @JvmField
    var params: MutableMap<String, String> = HashMap()
    @JvmField
    var clientItem: String? = null

    var stationId: String? = null
        set
    var isValid = true
        private set


    @JvmField
    var ignoreCache = false
    private var ignoreServerCache = false

    // Holds -1 when not fresh and 0 when fresh; setFresh switches between these, and isFresh tests
    // for 0.
    var cacheTime = -1L

    val isFresh: Boolean
        get() = cacheTime == 0L

    @JvmField
    var expired = false
    @JvmField
    var timestamp = 0L

    init {
        Clock.getInstance().check()
        resolvedId = GeoIdUtils.qualifyId(
            StoreConfig.getLocationManager().resolveId(abstractId)
                ?: throw IllegalStateException("Required value was null.")
        )
        // This runs after resolution, so a null resolve throws IllegalStateException before the
        // empty-id check is reached.
        require(GeoIdUtils.requireStrippedId(abstractId) != "") { "locationId is an empty string" }
    }

    val isHome: Boolean
        get() = abstractId == "#home"

    val isIgnoreServerCache: Boolean
        get() = ignoreServerCache

    // Takes clientParam when given; otherwise it asks AppSettings for the provider of this
    // location and request kind.
    val orBuildKey: String
        get() = clientParam ?: AppSettings.resolveProviderForLocation(abstractId, requestId)


    fun setFresh(fresh: Boolean) {
        cacheTime = if (fresh) 0L else -1L
    }

    fun setIgnoreServerCache(m: Boolean) {
        ignoreServerCache = m
    }

    override fun toString(): String {
        // Shows both ids when they differ. For example, "#home" resolving to id X with a forecast
        // request and no clientParam gives "#home(X)/forecast/null".
        val fullLocationId = if (abstractId != resolvedId) "$abstractId($resolvedId)" else abstractId
        var s = "$fullLocationId/$requestId"
        s += "/" + clientParam
        if (stationId != null) {
            s += ", stationId=" + stationId
        }
        if (ignoreServerCache) {
            s += ", ignoreServerCache=" + ignoreServerCache
        }
        if (clientItem != null) {
            s += ", clientItem=" + clientItem
        }
        val formatted = ParamsFormatter.format(this.params)
        if (formatted != null && "" != formatted) {
            s += "\n" + "params..." + "\n" + formatted
        }
        return s
    }

    companion object Factory {
        @JvmField
        val requestIds: List<String> = ArrayList(listOf("current", "forecast"))
    }
}
