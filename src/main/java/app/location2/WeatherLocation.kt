/*
 * Holds one weather location's identity, coordinates, elevation, time zone offset, season map,
 * digest, provider ids, station and landscape list. parseRegion or readJson fill it from server
 * JSON, and writeJson writes it back under the same keys. Nearly every accessor calls
 * assertThread, so the object belongs to the thread of its SealableThreadNode, and the station is
 * attached as an inter-thread child whenever it is set. setProviderId, setStation and
 * invalidateDigest raise the dirty flag, which stays up until apply clears it.
 */
package app.location2

import app.json.JsonUtils.getArray
import app.json.JsonUtils.getByPath
import app.json.JsonUtils.getFloat
import app.json.JsonUtils.getIntOr
import app.json.JsonUtils.getObject
import app.json.JsonUtils.getString
import app.json.JsonUtils.putArray
import app.json.JsonUtils.putInt
import app.json.JsonUtils.putObject
import app.json.JsonUtils.putString
import app.seasons.SeasonMap
import app.time.TimeFormat
import geo.GeoPoint
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.severe
import rs.core.thread.SealableThreadNode
import rs.core.thread.ThreadController
import serial.asObject
import serial.asPrimitive
import serial.ofString

class WeatherLocation : SealableThreadNode {
    class Landscape {
        var active: Boolean = false
        var enabled: Boolean = false
        /**
         * parseLandscapes sets this before adding a landscape to the list. equals and hashCode
         * read it, so an unset shortId makes them throw.
         */
        lateinit var shortId: String
        @JvmField
        var name: String? = null
        var geonameId: String? = null
        /**
         * Defaults to 1, the same default parseLandscapes uses when "v" is absent.
         */
        @JvmField
        var version = 1
        @JvmField
        var views: Array<String>? = null

        /** Set by the info load when the landscape is new to the location (held as [active], which the cache sync reads). */
        var isNew: Boolean
            get() = active
            set(value) { active = value }

        /** Set by the info load when the landscape is newer than before (held as [enabled]: redownload). */
        var hasUpdate: Boolean
            get() = enabled
            set(value) { enabled = value }

        /**
         * Returns false when views is null.
         */
        fun hasView(viewId: String): Boolean =
            views?.any { it == viewId } == true

        /**
         * Two landscapes are equal whenever their shortIds match, whatever their name, version or
         * views. hashCode uses the same key, so a newer version of a landscape counts as the same
         * item.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            return shortId == (other as Landscape).shortId
        }

        override fun hashCode(): Int =
            shortId.hashCode()
    }

    /**
     * Set only by parseRegion and copyFrom, so reading id before either of them throws
     * UninitializedPropertyAccessException. _name, _path and _earthPosition follow the same rule.
     */
    private lateinit var _id: String

    val id: String
        get() {
            assertThread()
            return _id
        }

    private lateinit var _name: String

    val name: String
        get() {
            assertThread()
            return _name
        }

    private lateinit var _path: String

    val path: String
        get() {
            assertThread()
            return _path
        }

    var cityId: String? = null
            private set

    var eCityDigest: String? = null
            private set

    /**
     * Must be set before defaultSeasonMap and writeJson run, because both read it.
     */
    private lateinit var _earthPosition: GeoPoint

    val earthPosition: GeoPoint
        get() {
            assertThread()
            return _earthPosition
        }

    /**
     * NaN marks an unknown elevation, and writeJson then leaves out the "elevation" key.
     */
    var elevation: Double = Double.NaN
            private set

    /**
     * Written as a clock string by TimeFormat.formatClock and read back by TimeFormat.parseOffset.
     * A NaN parse keeps the old value.
     */
    var timeZoneOffset = 0f
        get() {
            assertThread()
            return field
        }
        private set

    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    var digest: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    var featureCode: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    var seasonMap: SeasonMap? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Stays null when the JSON has no "landscapes" object, and becomes null when its "l" node is
     * missing.
     */
    var landscapes: Array<Landscape>? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Raised by setProviderId, setStation and invalidateDigest when something changes. It is
     * cleared only by apply.
     */
    private var dirty = false

    var station: WeatherStation? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Holds the shortId of the first landscape whose geoname id equals this location's id. It
     * keeps its old value when no landscape matches.
     */
    var currentLandscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    val isDirty: Boolean
        get() {
            assertThread()
            return dirty
        }

    /**
     * With null json the lateinit fields stay unset until parseRegion, readJson or copyFrom runs.
     * The second constructor differs only by passing a thread to the super constructor.
     */
    constructor(json: JsonObject? = null) {
        if (json != null) {
            parseRegion(json)
        }
    }

    constructor(json: JsonObject?, thread: ThreadController?) : super(thread) {
        if (json != null) {
            parseRegion(json)
        }
    }

    fun setTimeZoneOffset(offset: Float) {
        assertThread()
        timeZoneOffset = offset
    }

    /**
     * Only clears the dirty flag and changes no data.
     */
    fun apply() {
        assertThread()
        dirty = false
    }

    fun invalidateDigest() {
        assertThread()
        // The digest becomes an empty string, not null, and the location counts as dirty until
        // apply.
        digest = ""
        dirty = true
    }

    fun hasCity(): Boolean {
        assertThread()
        return cityId != null
    }

    /** A district is a region that lies in a city of its own. */
    val isDistrict: Boolean
        get() = hasCity()

    /** The photo landscape of the place itself (short id), from the landscapes the server lists. */
    val fenneRenId: String?
        get() = currentLandscapeId

    /** A district shows the landscape of its city. */
    val isLandscapeInherited: Boolean
        get() = isDistrict

    /** The id whose landscape settings this location shows instead of its own: a district's city. */
    fun redirectId(): String? = if (isLandscapeInherited) cityId else null

    /**
     * Throws IllegalStateException when there is no city, so call it only after hasCity returns
     * true.
     */
    fun requireCityId(): String =
        checkNotNull(cityId)

    // Can be nullable
    fun getProviderId(requestId: String): String? {
        assertThread()
        // "nowcasting" always maps to a fixed id that setProviderId cannot change. Any other
        // unknown requestId is put into the logger context and throws.
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "rallelix-nowcasting"
            else -> {
                Logger.putContext("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    /**
     * Writes the shape {"landscapes": {"l": [ ... ]}}. When landscapes is null, no key is written.
     */
    private fun writeLandscapes(json: MutableMap<String, JsonElement>) {
        assertThread()
        val landscapes = landscapes ?: return
        // The map and the list are put into their parents first and filled afterwards.
        val elements = mutableMapOf<String, JsonElement>().also { json["landscapes"] = JsonObject(it) }
        val list = mutableListOf<JsonElement>().also { elements["l"] = JsonArray(it) }
        for (landscape in landscapes) {
            try {
                with(mutableMapOf<String, JsonElement>()) {
                    putString("id", landscape.shortId)
                    putString("name", landscape.name)
                    putString("geoname_id", landscape.geonameId)
                    putInt("v", landscape.version)
                    landscape.views?.let { this.putArray("views", JsonArray(it.map(::ofString).toList())) }
                    list.add(JsonObject(this))
                }
            } catch (e: Exception) {
                Logger.recordException(e)
            }
        }
    }

    /**
     * Coordinates and elevation are written as strings. The id, name and path getters throw if
     * parseRegion or copyFrom has not set them.
     */
    fun writeJson(json: MutableMap<String, JsonElement>) {
        assertThread()
        with(json) {
            putString("id", id)
            putString("name", name)
            putString("path", path)
            putString("city", cityId)
            putString("e_city_digest", eCityDigest)
            with(_earthPosition) {
                putString("latitude", "$latitude")
                putString("longitude", "$longitude")
            }
            if (!elevation.isNaN()) {
                putString("elevation", "$elevation")
            }
            putString("e_time_zone", TimeFormat.formatClock(timeZoneOffset))
            // A missing season map is reported through severe, and writing then goes on.
            if (seasonMap == null) {
                severe("seasonMap is null")
            }
            putString("season_map", "$seasonMap")
            putString("e_digest", digest)
            putString("feature_code", featureCode)
            putString("currentProviderId", currentProviderId)
            putString("forecastProviderId", forecastProviderId)
            station?.let {
                // The station's map is put under "station" first, and the station then writes its
                // fields into it.
                with(mutableMapOf<String, JsonElement>()) {
                    json.putObject("station", JsonObject(this))
                    it.writeJson(this)
                }
            }
            writeLandscapes(this)
        }
    }

    /**
     * Station, earth position and season map come through their copy() methods, while the
     * landscape array is new but holds the same Landscape objects. The dirty flag is touched only
     * by setStation, which raises it when the station id differs.
     */
    fun copyFrom(other: WeatherLocation) {
        assertThread()
        _id = other.id
        _name = other.name
        _path = other.path
        cityId = other.cityId
        eCityDigest = other.eCityDigest
        setTimeZoneOffset(other.timeZoneOffset)
        digest = other.digest
        featureCode = other.featureCode
        currentProviderId = other.currentProviderId
        forecastProviderId = other.forecastProviderId
        currentLandscapeId = other.currentLandscapeId
        landscapes = copyLandscapes(other.landscapes)
        // Goes through setStation so the old station is detached as an inter-thread child and the
        // copy is attached.
        setStation(other.station?.copy())
        _earthPosition = other._earthPosition.copy()
        elevation = other.elevation
        seasonMap = other.seasonMap?.copy()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // An unchanged value returns without marking dirty. For "nowcasting", passing the fixed id
        // returns here, and any other value reaches the else branch and throws.
        if (getProviderId(requestId) == providerId) {
            return
        }

        when (requestId) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> {
                Logger.putContext("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }

        dirty = true
    }

    fun setStation(station: WeatherStation?) {
        assertThread()
        // Covers both-null and same-instance calls.
        if (this.station == station) {
            return
        }

        if (station != null) {
            val current = this.station
            // A different instance with the same station id keeps the current station and leaves
            // dirty unchanged.
            if (current != null && current.id == station.id) {
                return
            }
        }

        // The old station is detached before the new one is attached, so at most one station is a
        // child at a time.
        this.station?.let { removeInterThreadChild(it) }
        this.station = station
        station?.let { addInterThreadChild(it) }

        dirty = true
    }

    // Returns false if the coordinates are missing
    fun parseRegion(json: JsonObject): Boolean {
        assertThread()
        _id = checkNotNull(GeoIdUtils.normalizeIdOrNull(json.getString("id")))
        _name = json.getString("name") ?: error("name is null")
        _path = json.getString("path") ?: error("path is null")
        cityId = json.getString("city")
        // Ids are compared in normalized form, so a city equal to the region itself is logged and
        // dropped, which makes hasCity false.
        if (GeoIdUtils.normalizeIdOrNull(id) == GeoIdUtils.normalizeIdOrNull(cityId)) {
            Logger.putContext("cityId", cityId)
            Logger.recordException(IllegalStateException("cityId matches regionId"))
            cityId = null
        }
        eCityDigest = json.getString("e_city_digest")
        val lat = json.getFloat("latitude")
        val lon = json.getFloat("longitude")
        if (lat.isNaN() || lon.isNaN()) {
            return false
        }
        // This must come before the season map line, because defaultSeasonMap reads earthPosition.
        _earthPosition = GeoPoint(lat, lon)
        elevation = json.getFloat("elevation").toDouble()
        val offset = app.time.TimeFormat.parseOffset(json.getString("e_time_zone"))
        if (!offset.isNaN()) {
            setTimeZoneOffset(offset)
        }
        seasonMap = SeasonMap(json.getString("season_map") ?: defaultSeasonMap())
        digest = json.getString("e_digest")
        featureCode = json.getString("feature_code")
        // The matching lookup compares this location's normalized id with each landscape's
        // normalized geonameId.
        json.getObject("landscapes")?.let { o ->
            landscapes = parseLandscapes(o)?.also { lArr ->
                lArr.find { id == it.geonameId }?.let { currentLandscapeId = it.shortId }
            }
        }
        return true
    }

    /**
     * Provider ids and station are read even when parseRegion returns false, and the result
     * reports only that coordinate check.
     */
    fun readJson(json: JsonObject): Boolean {
        assertThread()
        val ok = parseRegion(json)
        currentProviderId = json.getString("currentProviderId")
        forecastProviderId = json.getString("forecastProviderId")
        setStation(WeatherStation.fromJson(json.getObject("station")))
        val station = this.station
        // A station without an id is logged but kept.
        if (station != null && station.id == null) {
            Logger.putContext("serverLocationId", id)
            Logger.recordException(IllegalStateException("Station parse error, id is null"))
        }
        return ok
    }

    /**
     * The "l" node may be an array or a single object, and a single object is wrapped into a
     * one-element array. Entries without "id" are logged and skipped, so the result can be an
     * empty array.
     */
    private fun parseLandscapes(json: JsonObject): Array<Landscape>? {
        assertThread()
        val elem = json.getByPath("l")
        if (elem == null) {
            Logger.recordException(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        val arr = if (elem is JsonArray) {
            elem
        } else {
            JsonArray(mutableListOf<JsonElement>().also { it.add(elem as JsonObject) })
        }
        val list = mutableListOf<Landscape>()
        for (element in arr) {
            val obj = element.asObject()
            val landscape = Landscape()
            val shortId = obj.getString("id")
            if (shortId == null) {
                Logger.putContext("locationId", id)
                Logger.recordException(IllegalStateException("shortId is null"))
                continue
            }
            landscape.shortId = shortId
            landscape.name = obj.getString("name")
            landscape.geonameId = GeoIdUtils.normalizeIdOrNull(obj.getString("geoname_id"))
            landscape.version = obj.getIntOr("v", 1)
            landscape.views = obj.getArray("views")?.map { it.asPrimitive().content }?.toTypedArray()
            list.add(landscape)
        }
        return list.toTypedArray()
    }

    /**
     * Latitude 0 counts as north. Example: latitude -33 gives the map that starts "03.10:autumn".
     */
    private fun defaultSeasonMap(): String {
        assertThread()
        return if (earthPosition.latitude >= 0.0) {
            "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
        } else {
            "03.10:autumn/06.01:winter/08.01:spring/11.05:summer"
        }
    }

    /**
     * Array.copyOf gives a new array holding the same Landscape instances, so changing a
     * Landscape's fields shows through both locations.
     */
    private fun copyLandscapes(landscapes: Array<Landscape>?): Array<Landscape>? =
        landscapes?.let { arr -> arr.copyOf().also { copy -> arr.forEachIndexed { i, x -> copy[i] = x } } }

    companion object
}
