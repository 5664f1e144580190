/*
 * Models one weather location: a WeatherLocation server record plus user settings such as custom
 * name, landscape, season, provider ids and station, and an optional parent city for districts.
 * The name, landscape, season, provider, parent and station setters record a real change in a
 * lazily created LocationLoadOptions delta. apply() emits that delta once as a DeltaEvent on
 * eventDispatcher, which LocationCache subscribes to. readJson and writeJson mirror each other
 * around a nested server node, and copy and copyFrom duplicate an info together with a copy of its
 * city. Country and region ids are computed lazily from the server path and then kept.
 */
package app.location2

import app.analytics.Logger
import app.json.JsonUtils
import app.seasons.SeasonMap
import app.time.TimeUtils
import geo.GeoPoint
import astro.SolarPositionCalc
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.p
import rs.core.thread.SealableThreadNode
import rs.core.thread.ThreadController
import debug.DebugFlags
import serial.JsonElements
import java.util.LinkedHashMap

class LocationInfo : SealableThreadNode {
    /**
     * Created on first use of statistics and reused afterwards; isPrecipitating moves this shared
     * instance to each asked time.
     */
    private val lazyStatistics = lazy { createStatistics(this) }
    private var parent: LocationInfo? = null
    private var customName: String? = null

    /**
     * id of provider of current weather data
     */
    private var currentProviderId: String? = null

    /**
     * id of provider of forecast data (daily values and hourly values)
     */
    private var forecastProviderId: String? = null
    /**
     * Null means nothing waits for apply(); getDelta creates it on demand, and apply hands it off
     * and resets it.
     */
    private var delta: LocationLoadOptions? = null
    private var server: WeatherLocation? = null
    /**
     * Unlike the name or landscape, a change to auto or demo does not mark the delta, so apply()
     * does not announce either one on its own.
     */
    private var auto = false
    private var landscapeIdValue: String? = null
    private var seasonIdValue: String? = null
    /**
     * Computed from the server path on first read; extractCountryId throws when the path has no
     * slash.
     */
    private val lazyLocationId = lazy { extractCountryId(this) }
    private val lazyRegionId = lazy { extractRegionId(this) }
    private var demo = false
    @JvmField
    var eventDispatcher: FunctionSignal = FunctionSignal()

    /**
     * Selected weather station, or null.
     */
    private var stationValue: WeatherStation? = null
    private val lazyLevel = lazy { computeLevel(this) }

    /**
     * A null argument leaves the server unset, and requireServer() throws until setServer or
     * readJson supplies one.
     */
    constructor(h: WeatherLocation?) : super() {
        if (h != null) {
            setServer(h)
        }
    }

    /**
     * Same as the one-argument form, but passes thread on to SealableThreadNode.
     */
    constructor(h: WeatherLocation?, thread: ThreadController?) : super(thread) {
        if (h != null) {
            setServer(h)
        }
    }

    /**
     * Read only by isSeasonMatch type 4, which passes its negation to
     * SeasonCalendar.seasonTimestamp.
     */
    private val isLegacyLandscape: Boolean
        get() {
            assertThread()
            return (locationId == "2017370" || locationId == "690791" || locationId == "630336"
                    || locationId == "3194884" || locationId == "6290252" || locationId == "1522867")
        }

    /**
     * Special date checked by season type 5, 0 when the location has none.
     */
    private val startTime: Long
        get() {
            // Only the month and day of these times matter, because isSeasonMatch type 5 compares
            // just those with the asked time, so the year 2000 fits every year.
            assertThread()
            val locationId = locationId
            if (locationId == "2017370") {
                return TimeUtils.createTime(2000, 6, 12)
            } else if (locationId == "6252001") {
                return TimeUtils.createTime(2000, 7, 4)
            } else if (locationId == "6251999") {
                return TimeUtils.createTime(2000, 7, 1)
            }
            return 0
        }
    private val regionId: String?
        get() = lazyRegionId.value

    /**
     * Returns the server's time-zone offset, the same value getTimeZone gives.
     */
    val scaleFactor: Float
        get() {
            assertThread()
            return requireServer().timeZoneOffset
        }

    val level: Int
        get() = lazyLevel.value

    fun hasCustomName(): Boolean {
        assertThread()
        return customName != null
    }

    fun isAuto(): Boolean {
        assertThread()
        return auto
    }

    fun isLandscape630336(): Boolean {
        return locationId == "630336"
    }

    /**
     * True for the ids listed here and for the ids isSpecialLandscapeA and isSpecialLandscapeB
     * test; isExtendedSpecial accepts one more id.
     */
    fun isSpecialLandscape(): Boolean {
        assertThread()
        val s = locationId
        return isSpecialLandscapeA
                || isSpecialLandscapeB
                || s == "630336"
                || s == "617790"
                || s == "1522867"
                || s == "1512440"
                || s == "1527747"
                || s == "1218197"
                || s == "1220409"
                || s == "614540"
                || s == "174982"
                || s == "587116"
    }

    fun hasServer(): Boolean {
        assertThread()
        return server != null
    }

    /**
     * Updates the shared solar calculator to time, then compares the elevation computed for the
     * location's position with 10; the calculator keeps that time afterwards.
     */
    fun isPrecipitating(time: Long): Boolean {
        assertThread()
        val d = statistics
        d.update(time)
        return d.compute(position).elevation > 10
    }

    fun isDemo(): Boolean {
        assertThread()
        return demo
    }

    val isExtendedSpecial: Boolean
        get() = isSpecialLandscape() || locationId == "294640"

    fun isSeasonMatch(time: Long, type: Int): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfMonth(time)
        val month = TimeUtils.getMonth(time)
        when (type) {
            1 -> return (month == 9 && day >= 29) || (month == 10 && day == 1) // 29 september til oktober 1
            2 -> return month == 1 && day >= 12 && day <= 14
            3 -> return month == 3 && day == 1
            // Type 4 accepts a five-day window around the season day: with the season on day
            // number N, days N-3 through N+1 match, while N-4 and N+2 do not.
            4 -> {
                val timeDay = TimeUtils.toDayNumber(time)
                // Holds the negation of isLegacyLandscape, so the ids that property lists pass
                // false.
                val legacy = !this.isLegacyLandscape
                val year = TimeUtils.getYear(time)
                val dayEqual = TimeUtils.toDayNumber(SeasonCalendar.seasonTimestamp(year, legacy))
                return (timeDay <= dayEqual + 1) && (timeDay >= dayEqual - 3)
            }

            5 -> {
                val startTime = startTime
                // TimeUtils.isUndefined screens startTime first, so only a defined start date has
                // its month and day compared.
                if (TimeUtils.isUndefined(startTime)) return false
                return month == TimeUtils.getMonth(startTime) && day == TimeUtils.getDayOfMonth(
                    startTime
                )
            }

            else -> return false
        }
    }

    /**
     * Group B's region ids are a subset of group A's; group A also matches one location id
     * directly. A region id is null when the server path has fewer than two slashes, and null
     * matches neither group.
     */
    fun isRegionGroupA(): Boolean {
        return locationId == "130758" || regionId == "703883" || regionId == "694422"
                || regionId == "702657" || regionId == "709716" || regionId == "687699"
                || regionId == "706442"
    }

    fun isRegionGroupB(): Boolean {
        return regionId == "702657" || regionId == "709716" || regionId == "687699" || regionId == "706442"
    }

    val isSpecialLandscapeA: Boolean
        get() = locationId == "2017370"

    val isSpecialLandscapeB: Boolean
        get() {
            assertThread()
            val locationId = locationId
            return locationId == "690791"
        }
    val isSpecialLandscapeC: Boolean
        get() {
            assertThread()
            val locationId = locationId
            return locationId == "6252001"
        }

    /**
     * Ids in LocationIdSets.weekendIds count days 6 and 7 as scheduled, and all other ids count
     * days 7 and 1, in TimeUtils.getDayOfWeek numbering.
     */
    fun isWeekdayScheduled(time: Long): Boolean {
        assertThread()
        val weekday = TimeUtils.getDayOfWeek(time)
        val locationId = locationId
        val u = LocationIdSets.weekendIds()
        if (u.contains(locationId)) return weekday == 6 || weekday == 7
        return weekday == 7 || weekday == 1
    }

    /**
     * @param r json root node, LocationInfo fields are inside
     */
    fun readJson(r: JsonElement): Boolean {
        assertThread()
        // A blank server is created first so requireServer() can read the server node into it.
        if (server == null) {
            val h = WeatherLocation(null, null)
            setServer(h)
        }
        val server1 = JsonUtils.getObject(r, "server")
        val h2 = requireServer()
        // Without a server object, or when the server rejects it, the method returns false and the
        // other fields stay as they were, although a blank server may already be attached.
        val b = server1 != null && h2.readJson(server1)
        if (!b) return false
        val auto = JsonUtils.getBoolean(r, "auto", false)
        setAuto(auto)
        customName = JsonUtils.getString(r, "name")
        val landscapeId = JsonUtils.getString(r, "landscape")
        setLandscapeId(landscapeId)
        currentProviderId = JsonUtils.getString(r, "currentProviderId")
        forecastProviderId = JsonUtils.getString(r, "forecastProviderId")
        // Empty provider strings read back as null, like absent ones, in line with setProviderId,
        // which stores neither "" nor "default".
        if ("" == currentProviderId) currentProviderId = null
        if ("" == forecastProviderId) forecastProviderId = null
        val seasonId = JsonUtils.getString(r, "seasonId")
        setSeasonId(seasonId)
        val demo = JsonUtils.getBoolean(r, "demo", false)
        setDemo(demo)
        val s = JsonUtils.getObject(r, "station")
        if (DebugFlags.isDebug && s != null && s.isEmpty()) {
            p("readJson: empty station node for " + id)
        }
        // s may be null here, and what that yields is up to WeatherStation.fromJson.
        setStation(WeatherStation.fromJson(s))
        // A successful read marks the whole info changed, so the next apply() announces it.
        getDelta().loadAll = true
        return true
    }

    /**
     * The new options are created with the current id, so calling this, or any setter that marks a
     * change, before a server is attached throws in requireServer.
     */
    fun getDelta(): LocationLoadOptions {
        assertThread()
        var result = delta
        if (result == null) {
            result = LocationLoadOptions(id)
            delta = result
        }
        return result!!
    }

    fun clearCustomName() {
        customName = null
        getDelta().loadAll = true
    }

    /**
     * Districts key by their city id, and other locations by their own id.
     */
    val locationKey: String
        get() {
            assertThread()
            val cityId = requireServer().cityId
            return cityId ?: id
        }

    /**
     * Goes up one level only: a district's root is its parent, and an info without a parent is its
     * own root.
     */
    val rootLocation: LocationInfo
        get() {
            assertThread()
            val result = parent
            return result ?: this
        }

    fun setAuto(value: Boolean) {
        assertThread()
        if (auto == value) return
        auto = value
    }

    /**
     * Moves the inter-thread child link from the old parent to the new one before storing it;
     * passing the current parent again does nothing and marks nothing.
     */
    fun setParent(b: LocationInfo?) {
        if (parent == b) return
        val bp = parent
        if (bp != null) {
            removeInterThreadChild(bp)
        }
        if (b != null) {
            addInterThreadChild(b)
        }
        parent = b
        getDelta().loadAll = true
    }

    /**
     * Copies into this info's existing server, so a server must already be attached, as copy()
     * ensures.
     */
    fun copyFrom(ob: LocationInfo) {
        assertThread()
        requireServer().copyFrom(ob.requireServer())
        customName = ob.customName
        setAuto(ob.isAuto())
        setLandscapeId(ob.getLandscapeId())
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        setDemo(ob.isDemo())
        // The city is deep-copied through copy() rather than shared, and only when ob's server
        // names a city; otherwise the parent is cleared.
        val cityInfo = if (ob.requireServer().hasCity()) ob.parent?.copy() else null
        setParent(cityInfo)
        // A null station stays null; otherwise the copy gets its own station object.
        setStation(ob.getStation()?.copy())
    }

    /**
     * delta is cleared before the emit, so a setter called from a listener starts a new delta for
     * a later apply() instead of joining the one being sent.
     */
    fun apply() {
        assertThread()
        val f = delta ?: return
        val d = DeltaEvent(Event.changeType(), f)
        delta = null
        eventDispatcher.emit(d)
    }

    fun setDemo(value: Boolean) {
        assertThread()
        if (demo == value) return
        demo = value
    }

    /**
     * The literal string "null" is refused and logged, leaving the old value; a real null is
     * accepted and clears the landscape.
     */
    fun setLandscapeId(j1: String?) {
        assertThread()
        if (j1 == "null") {
            val e = IllegalStateException("landscape id is null string")
            Logger.recordException(e)
            return
        }
        if (landscapeIdValue == j1) return
        landscapeIdValue = j1
        getDelta().loadAll = true
    }

    /**
     * Example: setProviderId("current", "default") stores null, the same as an empty id. An
     * unknown requestId already throws in getProviderId. For "nowcasting", any id other than the
     * fixed one reaches the throw below.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        var providerId1 = providerId
        if (providerId1 == "default" || providerId1 == "") providerId1 = null
        assertThread()
        if (providerId1 == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId")
        val previousValue = getProviderId(requestId)
        if (previousValue == providerId1) return
        if (requestId == "current") currentProviderId = providerId1
        else if (requestId == "forecast") forecastProviderId = providerId1
        else throw IllegalStateException("Unexpected providerId=$providerId1")
        getDelta().loadAll = true
    }

    fun setSeasonId(m: String?) {
        assertThread()
        if (seasonIdValue == m) return
        seasonIdValue = m
        getDelta().loadAll = true
    }

    /**
     * Starts from an empty WeatherLocation so copyFrom has a server to copy into; the result has
     * its own fresh dispatcher with no listeners.
     */
    fun copy(): LocationInfo {
        assertThread()
        val f = LocationInfo(WeatherLocation())
        f.copyFrom(this)
        return f
    }

    /**
     * Compares by reference, so a new but equal station object still counts as a change. The
     * change is marked as stationInfo rather than loadAll.
     */
    fun setStation(value: WeatherStation?) {
        assertThread()
        if (stationValue === value) return
        stationValue = value
        getDelta().stationInfo = true
    }

    /**
     * The old server stops being an inter-thread child before the new one is linked, so only one
     * server hangs under this node.
     */
    private fun setServer(h: WeatherLocation) {
        if (server != null) {
            removeInterThreadChild(server!!)
        }
        server = h
        addInterThreadChild(h)
    }

    val id: String
        get() {
            assertThread()
            val h = requireServer()
            return h.id
        }

    val name: String
        get() {
            assertThread()
            val result = customName
            return result ?: requireServer().name
        }

    /** The place a notification names after its temperature ("About 25°C Paris"). */
    val unit: String
        get() = name
    /**
     * Null when CountryIds has no code for the country id.
     */
    val landscapeTitle: String?
        get() = CountryIds.countryCodes[locationId]

    /**
     * Only districts have one, and it is their own name, while displayName shows their city's
     * name.
     */
    val districtName: String?
        get() {
            assertThread()
            val h = requireServer()
            if (!h.hasCity()) return null
            return name
        }

    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        val json = JsonObject(map)
        return JsonUtils.encodeToString(json)
    }

    /**
     * A district shows its city's name; a district whose parent is not yet set falls back to its
     * own name.
     */
    val displayName: String
        get() {
            assertThread()
            var displayName = name
            val h = requireServer()
            if (h.hasCity()) {
                val p = parent
                if (p != null) {
                    displayName = p.name
                }
            }
            return displayName
        }

    /**
     * Example: a district named "Old Town" under a city "Springfield" gives "Springfield, Old
     * Town", while a non-district gives just its name.
     */
    val fullName: String
        get() {
            assertThread()
            val displayName = this.displayName
            val districtName = this.districtName ?: return displayName
            return "$displayName, $districtName"
        }

    /**
     * Keyed by the country id from the server path, so every location in a listed country shares
     * its factor.
     */
    val radiusFactor: Float
        get() {
            if (locationId == "2635167" || locationId == "3175395") {
                return 0.1f
            }
            if (locationId == "6252001" || locationId == "3017382") {
                return 0.3f
            }
            if (locationId == "3562981") {
                return 0.8f
            }
            return 0.01f
        }

    val position: GeoPoint
        get() {
            assertThread()
            return requireServer().earthPosition
        }

    fun getEarthPosition(): GeoPoint = position

    /**
     * The short name of the day of a local time, as the forecast's day cells show it.
     */
    fun formatDayName(localTime: Long): String =
        app.locale.DateNames.getShortDayNames()[TimeUtils.getDayOfWeek(localTime) - 1]

    /** The location's offset from GMT in hours. */
    fun getTimeZone(): Float {
        assertThread()
        return requireServer().timeZoneOffset
    }

    fun getParent(): LocationInfo? = parent

    val locationId: String get() = lazyLocationId.value

    fun getLandscapeId(): String? {
        assertThread()
        return landscapeIdValue
    }

    /**
     * The path starts with the country id and, between the first and second slash, holds the
     * region id; the lazy country and region ids are cut from it.
     */
    fun getServerPath(): String {
        assertThread()
        val h = requireServer()
        return h.path
    }

    /**
     * Any requestId other than the three handled here throws IllegalStateException.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        if (requestId == "nowcasting") {
            // nowcasting always uses rallelix-nowcasting provider
            return "rallelix-nowcasting"
        } else if (requestId == "current") {
            return currentProviderId
        } else if (requestId == "forecast") {
            return forecastProviderId
        } else {
            throw IllegalStateException("Unexpected requestId=$requestId")
        }
    }

    fun setName(name: String) {
        assertThread()
        if (customName == name) return
        customName = name
        getDelta().loadAll = true
    }

    /**
     * Appends the landscape id, the district flag and the normalized city id after the JSON; it
     * requires a server.
     */
    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        val json = JsonObject(map)
        var s = JsonUtils.encodeOrNullLiteral(json)
        s += "\nlandscapeId=${getLandscapeId()}"
        s += "\nisDistrict()=${requireServer().hasCity()}"
        s += "\ncityId=${GeoIdUtils.normalizeIdOrNull(requireServer().cityId)}"
        return s
    }

    fun getSeasonId(): String? {
        assertThread()
        return seasonIdValue
    }

    /**
     * Throws when the server has no season map.
     */
    fun getSeasonMap(): SeasonMap {
        assertThread()
        return checkNotNull(requireServer().seasonMap)
    }

    fun requireServer(): WeatherLocation {
        return checkNotNull(server)
    }

    // The names the loaders and models use for the members above.

    /** Changes wait to be announced by apply(); setting it marks the whole info changed. */
    var isDirty: Boolean
        get() = delta != null
        set(value) {
            // Setting false has no effect; only apply() clears the pending delta.
            if (value) getDelta().loadAll = true
        }

    /** The city a district belongs to. */
    val homeInfo: LocationInfo?
        get() = parent

    /** A forecast answer that came with the location info; a district hands it to its city. */
    var wxForecast: JsonObject? = null

    /** When the info was last downloaded (GMT ms), 0 until then. */
    var lastUpdate: Long = 0L

    /** The country of the location (locationId holds the country's geonames id). */
    val isHomeInRussia: Boolean
        get() = locationId == "2017370"

    val isHomeInBelarus: Boolean
        get() = locationId == "630336"

    val isAutoDetected: Boolean
        get() = isAuto()

    val earthPosition: GeoPoint
        @JvmName("earthPositionValue") get() = requireServer().earthPosition

    /** The countries (Europe) where the radar is served. */
    fun isInRadarRegion(): Boolean = CountryIds.isSpecialCountry(locationId)

    /** No server info has been given yet. */
    val isEmpty: Boolean
        get() = server == null

    /** Some showcase landscapes are not offered here (Russia and Belarus). */
    fun isRestricted(): Boolean = isHomeInRussia || isHomeInBelarus

    /** A country the Russian ad network serves. */
    val isKnownCountry: Boolean
        get() = isHomeInRussia || isHomeInBelarus

    /**
     * Whether the location grants a capability (4: every native landscape) on the given day. The
     * location info this build reads grants none, so the licence checks stay in force.
     */
    fun isAllowedOn(dayIndex: Long, capability: Int): Boolean = false

    /**
     * Writes go through setParent, so they move the inter-thread link and mark the delta.
     */
    var cityInfo: LocationInfo?
        get() = parent
        set(value) = setParent(value)

    /**
     * Goes through getLandscapeId and setLandscapeId, so the thread check and the "null" string
     * guard apply.
     */
    var landscapeId: String?
        @JvmName("landscapeIdProperty") get() = getLandscapeId()
        @JvmName("landscapeIdProperty") set(value) = setLandscapeId(value)

    /** What the user gave the location: its own name, or null while it keeps the server's. */
    val userData: String?
        get() = customName

    /**
     * The server object is put into map first and then filled through the same mutable map. auto
     * is written only when set. A landscape id equal to the string "null" throws here, although
     * setLandscapeId never stores it.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        run {
            val server1 = LinkedHashMap<String, JsonElement>()
            JsonUtils.putObject(map, "server", JsonObject(server1))
            requireServer().writeJson(server1)
        }
        if (isAuto()) JsonUtils.putString(map, "auto", "true")
        if (getLandscapeId() == "null") throw IllegalStateException("myLandscapeId is null string")
        JsonUtils.putString(map, "name", customName)
        JsonUtils.putString(map, "landscape", getLandscapeId())
        JsonUtils.putString(map, "currentProviderId", currentProviderId)
        JsonUtils.putString(map, "forecastProviderId", forecastProviderId)
        JsonUtils.putString(map, "seasonId", getSeasonId())
        JsonUtils.putBoolean(map, "demo", isDemo(), false)
        val station = getStation()
        if (station != null) {
            val station1 = LinkedHashMap<String, JsonElement>()
            JsonUtils.putObject(map, "station", JsonObject(station1))
            station.writeJson(station1)
        }
    }

    fun getStation(): WeatherStation? {
        assertThread()
        return stationValue
    }

    val statistics: SolarPositionCalc
        get() = lazyStatistics.value

    /**
     * A NaN time-zone offset gives 0 instead of a time shifted by the offset.
     */
    val qualityMillis: Long
        get() {
            assertThread()
            val q = requireServer().timeZoneOffset
            val timeMillis = if (java.lang.Float.isNaN(q)) 0L else TimeUtils.getTimeWithOffset(q)
            return timeMillis
        }

    companion object {
        /**
         * A parse failure is logged with the raw text and gives null; so does a server node that
         * readJson rejects.
         */
        fun fromJson(s: String): LocationInfo? {
            var json: JsonElement
            try {
                json = JsonUtils.parseElement(s)
            } catch (e: Exception) {
                Logger.setStringKey("json", s)
                Logger.recordException(e)
                return null
            }
            val obj = JsonElements.asObject(json)
            val info = LocationInfo(null, null)
            if (!info.readJson(obj)) return null
            return info
        }

        /**
         * Example: the path "A/B/C" gives country "A", while a path without a slash throws.
         */
        private fun extractCountryId(info: LocationInfo): String {
            info.assertThread()
            val regionSlash = info.getServerPath().indexOf("/")
            if (regionSlash == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
            val countryId = info.getServerPath().substring(0, regionSlash)
            return countryId
        }

        /**
         * Example: "A/B/C" gives region "B", while "A/B", with only one slash, gives null.
         */
        private fun extractRegionId(info: LocationInfo): String? {
            info.assertThread()
            val p1 = info.getServerPath().indexOf("/")
            val p2 = if (p1 != -1) info.getServerPath().indexOf("/", p1 + 1) else -1
            val regionId =
                if (p1 != -1 && p2 != -1) info.getServerPath().substring(p1 + 1, p2) else null
            return regionId
        }

        private fun createStatistics(info: LocationInfo): SolarPositionCalc {
            info.assertThread()
            return SolarPositionCalc()
        }

        private fun computeLevel(info: LocationInfo): Int {
            info.assertThread()
            val id = GeoIdUtils.requireStrippedId(info.locationId)
            val u = LocationIdSets.levelIds()
            // the membership result is not used, every location gets level 2
            listOf(*u).contains(id)
            return 2
        }
    }

    /**
     * A recent that is not a favourite: the TV list puts a new location before the first of them,
     * as LocationManager.insertRecent does.
     */
    fun isInsertionPoint(): Boolean {
        val manager = yo.lib.mp.model.YoModel.locationManager
        return manager.recentsMap.containsKey(id) && !manager.isRecentFavorite(id)
    }
}
