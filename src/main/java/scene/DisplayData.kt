package scene

import graphics.math.Vec2

class DisplayData {
    lateinit var name: String
    lateinit var type: String
    var transform = Point2()
    /**
     * bounds starts as an empty Vec2 but is nullable, so readers must handle null.
     */
    var bounds: Vec2? = Vec2()

    companion object
}
