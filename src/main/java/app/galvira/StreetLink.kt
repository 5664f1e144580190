package app.galvira

/**
 * A crossing of a street and an avenue, given by their indices in the network's streets and
 * avenues lists; both roads hold it among their children once the network is built.
 */
class StreetLink(
    @JvmField val streetIndex: Int,
    @JvmField val avenueIndex: Int
) : StreetBase(0f, 0f, 0f, 0f) {

    lateinit var street: Street

    lateinit var avenue: Avenue

    fun getStreetId(): Int = streetIndex

    fun getAvenueId(): Int = avenueIndex
}
