package app.door

/**
 * How a man leaves a door: he walks [distance] (unscaled art units) from the door's enter point
 * in [direction] (the man's direction codes: 1 left, 2 right, 3 away, 4 towards the viewer).
 */
class DoorWalk {
    var distance = 0f
        private set
    var direction = 4
        private set

    fun setDistance(value: Float) {
        distance = value
    }

    fun setDirection(value: Int) {
        direction = value
    }
}
