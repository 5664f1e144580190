package scene

import graphics.math.Vec2

class DisplayData {
    lateinit var name: String
    lateinit var type: String
    var position = Point2()
    /**
     * offset starts as an empty Vec2 but is nullable, so readers must handle null.
     */
    var offset: Vec2? = Vec2()

    companion object
}
