package app.galvira

/**
 * A crossing of the street at [streetIndex] in the landscape's streets with the avenue at
 * [avenueIndex] in its avenues. The road network sets [street] and [avenue] and adds the link to
 * the children of both.
 */
class StreetLink(
    @JvmField val streetIndex: Int,
    @JvmField val avenueIndex: Int
) : StreetBase(Float.NaN, Float.NaN, Float.NaN, Float.NaN) {
    @JvmField
    var street: Street? = null

    @JvmField
    var avenue: Avenue? = null

    fun getStreetId(): Int = streetIndex

    fun getAvenueId(): Int = avenueIndex
}
