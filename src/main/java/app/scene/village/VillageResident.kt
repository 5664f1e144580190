/*
 * Holds one resident's wake and sleep frames, whether the house gets a garland, and an optional
 * kind that HouseSleeper compares with "tower".
 */
package app.scene.village

class VillageResident(
    private val name: String,
    private val wakeFrame: Float,
    private val sleepFrame: Float,
    private val flagged: Boolean = false,
    private val kind: String? = null
) {
    val isFlagged: Boolean
        get() = flagged

    fun getSleepFrame(): Float {
        return sleepFrame
    }

    fun getKind(): String? {
        return kind
    }

    fun getWakeFrame(): Float {
        return wakeFrame
    }
}
