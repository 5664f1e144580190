/*
 * Holds a place given either as a location id or as a latitude/longitude pair, along with pinned
 * and selected flags and a label that the item property reads and writes. The id constructor
 * resolves an abstract id through the store's location manager. The coordinate constructor leaves
 * the id null, and any unset coordinate stays NaN.
 */
package app.location2

import app.model.StoreConfig
class Location2 {
    var locationId: String? = null
        private set
    var latitude: Float = Float.NaN
        private set
    var longitude: Float = Float.NaN
        private set
    private var pinned = false
    var label: String? = null
    @JvmField
    var selected = false
    private var valid = false

    /** The client item the request is made for (sent as citem): the label its makers set. */
    var item: String?
        get() = label
        set(value) {
            label = value
        }

    // Marks the instance valid; the id constructor strips a "gn " prefix and rejects the "#home" placeholder id.
    init {
        val id = locationId
        if (id != null && id.indexOf("gn ") == 0) locationId = id.substring(3)
        if (locationId == "#home") throw RuntimeException("Unexpected locationId: " + this.locationId)
        valid = true
    }

    constructor(abstractId: String) {
        val resolved = StoreConfig.instance.locationManager().resolveId(abstractId)
        // A resolved id of "gn 123" becomes "123". A null result stays null, so requireLocationId
        // would later throw.
        this.locationId = if (resolved != null && resolved.indexOf("gn ") == 0) resolved.substring(3) else resolved
        if (locationId == "#home") throw RuntimeException("Unexpected locationId: " + this.locationId)
    }
    
    constructor(latitude: Float, longitude: Float) {
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * NaN, the initial value, marks a coordinate as absent, so an instance built from an id
     * returns false here.
     */
    fun hasCoordinates(): Boolean = !java.lang.Float.isNaN(this.latitude) && !java.lang.Float.isNaN(
        this.longitude
    )

    fun isPinned(): Boolean = pinned
    fun setPinned(pinned: Boolean) { this.pinned = pinned }

    /**
     * Throws IllegalStateException on an instance built from coordinates, because locationId is
     * null there.
     */
    fun requireLocationId(): String = checkNotNull(locationId)

    /**
     * Prefers the id, giving for example id="abc". With no id, it prints lat/lon when either
     * coordinate is set, and otherwise the valid flag.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        val id = locationId
        return if (id != null) {
            builder.append("id=\"").append(id).append("\"").toString()
        } else {
            if (java.lang.Float.isNaN(this.latitude) && java.lang.Float.isNaN(this.longitude)) {
                builder.append("valid=").append(this.valid).toString()
            } else {
                builder.append("lat=").append(this.latitude).append(", lon=").append(this.longitude).toString()
            }
        }
    }

    companion object
}
