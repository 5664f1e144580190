/*
 * Identifies one radar tile request by coordinates, frame time and source API, plus a mutable
 * highRes flag. Equality needs an equal TileCoord and an equal timeMoment, which itself compares
 * only epochMillis, so api and highRes are ignored. hashCode uses the coordinates alone, which
 * stays consistent with that.
 */
package radar.tile

open class TileParams(
    val baseTileParams: TileCoord,
    val timeMoment: RadarTimestamp,
    val api: RadarApi
) {
    constructor(
        x: Int,
        y: Int,
        zoom: Int,
        currentTimeMoment: RadarTimestamp,
        api: RadarApi
    ) : this(TileCoord(x, y, zoom), currentTimeMoment, api)

    constructor(params: TileParams) : this(
        params.x,
        params.y,
        params.zoom,
        params.timeMoment,
        params.api
    ) {
        // Runs after the property initializer has set false, so the copied value sticks.
        highRes = params.highRes
    }

    var highRes: Boolean = false

    val x: Int get() = baseTileParams.x

    val y: Int get() = baseTileParams.y

    val zoom: Int get() = baseTileParams.zoom

    val time: RadarTimestamp get() = timeMoment

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is TileParams || baseTileParams != other.baseTileParams || timeMoment != other.timeMoment
        ) {
            return false
        } else {
            return true
        }
    }

    override fun hashCode(): Int {
        return baseTileParams.hashCode()
    }

    override fun toString(): String {
        return "$baseTileParams, period=${timeMoment.label}, highRes=$highRes, layerId=${api.layerId}"
    }

}
