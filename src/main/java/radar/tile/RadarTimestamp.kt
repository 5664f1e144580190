/*
 * Holds one radar frame time as epoch milliseconds, with its hour-minute label formatted once at
 * construction; equality ignores api and isNow, so frames at the same instant match.
 */
package radar.tile

import app.time.TimeUtils

class RadarTimestamp(
    val epochMillis: Long,
    @JvmField val api: RadarApi = RadarApi.RALLELIX_PRECIP_FORECAST,
    @JvmField var isNow: Boolean = false
) {
    val label: String

    /**
     * Returns false when compared with null or a non-RadarTimestamp.
     * api and isNow are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RadarTimestamp) return false
        return this.epochMillis == other.epochMillis
    }

    override fun hashCode(): Int {
        // Uses the low 32 bits of the time, so equal times always give equal hashes.
        return epochMillis.toInt()
    }

    override fun toString(): String {
        return "${this.label}, isNow=${this.isNow}"
    }

    init {
        val time = checkNotNull(TimeUtils.formatTimeHm(epochMillis))
        label = time
    }
}
