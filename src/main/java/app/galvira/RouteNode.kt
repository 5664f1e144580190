package app.galvira

/**
 * One step of a street route search: the road reached, the coordinate where it was entered, the
 * cost of the way so far and the step it was reached from (null at the start).
 */
class RouteNode(private val parent: RouteNode?) {
    private var road: StreetBase? = null
    private var coordinate = 0f
    private var cost = 0f

    fun getParent(): RouteNode? {
        return parent
    }

    fun getRoad(): StreetBase? {
        return road
    }

    fun setRoad(value: StreetBase?) {
        road = value
    }

    fun getCoordinate(): Float {
        return coordinate
    }

    fun setCoordinate(value: Float) {
        coordinate = value
    }

    fun getCost(): Float {
        return cost
    }

    fun setCost(value: Float) {
        cost = value
    }
}
