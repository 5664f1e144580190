package app.galvira

import app.creature.Man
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
