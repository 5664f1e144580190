/*
 * Holds one weather station's id, name, type, location and distance, and reads and writes them as
 * JSON. Ids lose a pws: marker on assignment, and ids and names lose PWS_ or MID_ prefixes on
 * normalization. Mutators call assertThread from SealableThreadNode. Stations built by fromJson
 * get a null thread controller, and copy passes on the original's.
 */
package app.location2

import app.json.JsonUtils
import geo.GeoPoint
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.thread.SealableThreadNode
import rs.core.thread.ThreadController
import java.util.Locale

/**
 * Descriptor of weather station.
 */
class WeatherStation private constructor(
    threadController: ThreadController?
) : SealableThreadNode(threadController) {

    /** Id of station. */
    private var stationId: String? = null

    /** The name of the station. */
    private var stationName: String? = null

    /** The location of the station. */
    private var location: GeoPoint? = null

    /** The type: metar, pws, madis */
    private var type: String = "metar"

    /** Distance, NaN when unknown. */
    private var distance: Float = Float.NaN


    val lookupId: String?
        get() = normalizedId


    /**
     * Example: id pws_mid_ABC gives ABC, but MID_PWS_X gives PWS_X, because the PWS_ check runs
     * before the MID_ check.
     */
    val normalizedId: String?
        get() = stationId?.let { normalizeStationId(it) }


    val id: String?
        get() = stationId


    var name: String?
        get() = stationName
        set(value) {
            assertThread()
            stationName = value
        }


    fun getDistance(): Float {
        return distance
    }


    fun copy(): WeatherStation {
        val w = WeatherStation(threadController)
        w.setId(id)
        w.name = name
        w.type = type
        w.setLocation(location?.copy())
        w.setDistance(distance)
        return w
    }

    /**
     * Throws IllegalStateException when no id has been set.
     */
    fun isValidId(): Boolean {
        assertThread()
        // false only for an empty id
        return !"".contains(checkNotNull(stationId))
    }


    /**
     * Example: pws:KSEA is stored as KSEA; a value without pws: is stored unchanged, and null
     * clears the id.
     */
    fun setId(value: String?) {
        assertThread()
        stationId = null
        if (value != null) {
            val i = value.indexOf("pws:")
            stationId = value
            if (i != -1) {
                val prefix = "pws:"
                stationId = value.substring(prefix.length)
            }
        }
    }


    fun setLocation(c: GeoPoint?) {
        assertThread()
        location = c
    }


    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putString(map, "id", stationId)
        JsonUtils.putString(map, "name", stationName)
        JsonUtils.putString(map, "type", type)
        // Coordinates are written as strings, and only when a location is set.
        if (location != null) {
            JsonUtils.putString(map, "latitude", location!!.latitude.toString())
            JsonUtils.putString(map, "longitude", location!!.longitude.toString())
        }
        JsonUtils.putFloat(map, "distance", distance)
    }

    /**
     * pws and madis stations return true; the default metar type returns false.
     */
    fun isNetworkStation(): Boolean {
        assertThread()
        return type == "pws" || type == "madis"
    }

    /**
     * A missing id is logged and returns false before any field changes. Otherwise type defaults
     * to metar and names are stripped, e.g. PWS_Main becomes Main. The location is set only when
     * neither coordinate is NaN.
     */
    fun parseJson(obj: JsonObject?): Boolean {
        assertThread()
        if (obj == null) return false

        val stationId = JsonUtils.getString(obj, "id")
        if (stationId == null) {
            Logger.warn("json", JsonUtils.encodeOrNullLiteral(obj))
            Logger.logException(IllegalArgumentException("id is null"))
            return false
        }

        setId(stationId)
        type = JsonUtils.getString(obj, "type") ?: "metar"
        name = JsonUtils.getString(obj, "name")?.let { normalizeStationName(it) }

        val lat = JsonUtils.getFloat(obj, "latitude")
        val lon = JsonUtils.getFloat(obj, "longitude")
        if (!lat.isNaN() && !lon.isNaN()) {
            setLocation(GeoPoint(lat, lon))
        }

        setDistance(JsonUtils.getFloat(obj, "distance"))
        return true
    }

    fun setDistance(e: Float) {
        assertThread()
        distance = e
    }


    override fun toString(): String {
        return "id=$stationId, name=$stationName"
    }


    companion object {

        /**
         * Returns null when parseJson rejects the object, including a null one.
         */
        fun fromJson(obj: JsonObject?): WeatherStation? {
            val station = WeatherStation(null)
            val ok = station.parseJson(obj)
            return if (ok) station else null
        }

        fun normalizeStationId(input: String): String {
            return stripStationPrefixes(input)
        }

        fun normalizeStationName(input: String): String {
            return stripStationPrefixes(input)
        }


        /**
         * Prefix matching ignores case, but only the first four characters are removed.
         */
        fun stripStationPrefixes(input: String): String {
            var result = input

            if (result.uppercase(Locale.ROOT).indexOf("PWS_") == 0) {
                result = result.substring(4)
            }

            if (result.uppercase(Locale.ROOT).indexOf("MID_") == 0) {
                result = result.substring(4)
            }

            return result
        }
    }
}
