package app.galvira

class StreetPlacement(
    val index: Int,
    var startPosition: Float,
    endPosition: Float = Float.NaN
) {
    lateinit var street: Street
    @JvmField
    var entries: List<Any>? = null

    /** The lane's stops ([entries]: door locations a car may stop at), as the city street sets them. */
    var locations: List<Any?>?
        get() = entries
        set(value) {
            entries = value?.filterNotNull()
        }
    /**
     * When no end position is given, it defaults to the start position, which gives a single
     * point.
     */
    var endPosition = if (endPosition.isNaN()) startPosition else endPosition
}
