package location

/**
 * Whether geo-location services are used (the Host turns them on at start), and the service id
 * used when the options name none: "pure_android" selects the plain Android service, any other id
 * the Google monitor (see ComponentFactory.createGeoLocationService).
 */
object LocationServices {
    @JvmField
    var isEnabled = false

    @JvmStatic
    fun getDefaultServiceId(): String {
        return "google"
    }
}
