package app.galvira

import app.creature.Man
import app.creature.ManScriptBase
import app.util.DelayRange
import bench.Bench
import bench.BenchItem
import random.RandomSource
import script.DelayScript
import script.Script

open class StreetLocation {
    @JvmField
    var locationId: String? = null
    @JvmField
    var road: StreetBase? = null
    var roadPosition: StreetPlacement? = null
    @JvmField
    var direction: Int = 0
    var placed: Boolean = false
    var anchor: Int = -1
    @JvmField
    var positionX: Float = Float.NaN
    var anchorOffset: Float = Float.NaN
        private set
    @JvmField
    var positionZ: Float = Float.NaN
    /** The screen y a man is put at (NaN: the depth decides it). */
    open var screenY: Float = Float.NaN


    open fun createAction(man: Man): Script? {
        return null
    }

    /** Sets the lane (a car road's placement) the location lies on. */
    fun setLane(lane: StreetPlacement) {
        roadPosition = lane
    }

    /**
     * On a street, anchor 1 and 2 pin the location to the street's start or end X and any other
     * anchor uses positionX; on any other road, or with no road, positionZ is used.
     */
    val coordinate: Float
        get() {
            val r = road
            return if (r is Street) {
                if (this.anchor == 1) {
                    r.startX;
                } else if (this.anchor == 2) {
                    r.endX;
                } else {
                    positionX
                }
            } else {
                positionZ
            }
        }

    open fun onActivate() {
    }

    open fun onDeactivate() {
    }

    override fun toString(): String {
        var result: String
        val r = road
        if (r is Street) {
            val street = r as Street
            result = "street, id=" + street.streetId
            result += ", x=" + this.positionX + ", anchor=" + this.anchor + ", direction=" + this.direction
        } else if (r is Avenue) {
            val avenue = r as Avenue
            result = "avenue, id=" + avenue.streetId
            result += ", z=" + this.positionZ + ", anchor=" + this.anchor + ", direction=" + this.direction
        } else {
            // A location with no street or avenue prints as an empty string.
            result = ""
        }
        return result
    }

    companion object
}

/**
 * A bench on a street that walkers choose to rest on: its seats lie within seatXRange on the
 * street, and a walker heading for it walks to a seat location (createSeatLocation).
 */
class SeatedBench(
    val welriVex: WelriVex,
    val street: Street,
    name: String,
    benchWidth: Float,
    seatCount: Int
) : Bench(name, benchWidth, seatCount) {
    /** A bench the scene may take away (as the weather's condition asks); fixed benches stay. */
    var isRemovable = true
        private set
    private var seatXRange: DelayRange? = null

    fun setRemovable(value: Boolean) {
        isRemovable = value
    }

    /** The x span (view units) the seats are spread over. */
    fun setSeatXRange(range: DelayRange) {
        seatXRange = range
        layoutSeats()
    }

    override fun layoutSeats() {
        val range = seatXRange ?: return super.layoutSeats()
        val share = (range.end - range.start) / seatCount
        for (item in items) {
            item.x = range.start + share * (item.index + 0.5f)
        }
    }

    /** A location at a free seat, kept for [man], that sits him when he gets there; null when all are taken. */
    fun createSeatLocation(man: Man): BenchLocation? {
        val seat = findFreeSeat(man) ?: return null
        val location = BenchLocation(seat)
        location.road = street
        location.positionX = seat.x
        location.positionZ = if (!benchZ.isNaN()) benchZ else street.getInterpolatedZ()
        location.direction = if (RandomSource.nextFloat() < 0.5f) 1 else 2
        return location
    }
}

/** A walker's destination at a bench seat: there he sits down for a while, then gets up. */
class BenchLocation(val seat: BenchItem) : StreetLocation() {

    override fun createAction(man: Man): Script? = SitScript(man, seat)

    /** Sits the man on the seat for SIT_MIN..SIT_MAX ms, then frees it; a cancelled sit frees it too. */
    class SitScript(man: Man, private val seat: BenchItem) : ManScriptBase(man) {
        override fun onStart() {
            if (seat.reservedBy !== man) {
                // The seat was given up (or never kept for him): he walks on.
                finish()
                return
            }
            seat.isDisposable = false
            seat.bench.occupy(seat)
            val wait = DelayScript((SIT_MIN + RandomSource.nextFloat() * (SIT_MAX - SIT_MIN)).toLong())
            wait.ticker = man.getTicker()
            // He gets up when the wait is over.
            runSubScript(wait, object : Script.Callback2 {
                override fun invoke(script: Script) {
                    finish()
                }
            })
        }

        override fun onExit() {
            if (seat.reservedBy === man) seat.reservedBy = null
            if (seat.content !== man) return
            seat.bench.release(seat)
            seat.isDisposable = true
        }
    }

    companion object {
        const val SIT_MIN = 20000f
        const val SIT_MAX = 120000f
    }
}
