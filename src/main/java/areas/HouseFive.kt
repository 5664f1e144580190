package areas

import app.door.Door
import app.door.DoorBase
import app.house.Room
import app.landscape.items.ChimneySmokeItem
import app.time2.NameHashes.NameHasher

class HouseFive(path: String, pseudoZ: Float) : DoorBase(path, pseudoZ) {
    init {
        // Smoke is placed at x 171, y 0 on the house's own pseudoZ depth.
        ChimneySmokeItem.attach(this, 171f, 0f, pseudoZ)
    }

    lateinit var door: Door

    override fun onSetup() {
        val c = controller
        c.addWindow("w1")
        c.addLightWindow("w2")
        c.addLightWindow("w3")
        c.addWindow("w4")
        c.addWindow("w5")
        c.addWindow("w6")

        var room = Room(this, 1)
        door = Door(room)
        door.openAnimName = "door_open-01"
        door.closedAnimName = "door_close-01"
        // The coordinates are in unscaled art units. At viewScale 0.5, x 1261 becomes 630.5.
        door.enterScreenPoint = graphics.math.Vec2(viewScale * 1261, viewScale * 1113)
        door.sideIndex = 0
        door.getWalk().setDistance(120f)
        door.getWalk().setDirection(2)
        room.addChild(door)
    }

    override fun onColorsChanged(ambientColor: FloatArray, tintColor: FloatArray, positionX: Boolean) {
        context2.fillColorTransform(colorTransform, pseudoZ)
        context2.fillColorTransform(airColorTransform, pseudoZ, "light")

        // The chimney takes the same tint as the house body. A missing child is skipped by the
        // safe call.
        container.getChildren().find { it.nameHash == NameHasher.hash("chimney") }?.setColorTransform(colorTransform)

        container.getChildren().find { it.nameHash == NameHasher.hash("snow2") }?.let {
            var colorTransform = it.requestColorTransform()
            // snow2 gets its own "snow" tint. It is filled into the requested transform and then
            // applied.
            context2.fillColorTransform(colorTransform, pseudoZ, "snow")
            it.applyColorTransform()
        }
    }
}

/**
 * The house of a street plot: one room (type 1, random wake and sleep hours) holding its door, whose
 * enter point is ([doorX], 1113) in unscaled art units, the door height HouseFive's art gives.
 */
open class PlotHouse(path: String, pseudoZ: Float, private val doorX: Float) : DoorBase(path, pseudoZ) {
    lateinit var door: Door

    override fun onSetup() {
        val room = Room(this, 1)
        door = Door(room)
        door.openAnimName = "door_open-01"
        door.closedAnimName = "door_close-01"
        door.enterScreenPoint = graphics.math.Vec2(viewScale * doorX, viewScale * 1113)
        door.sideIndex = 0
        room.addChild(door)
    }
}

/**
 * The houses of plots 0, 2 and 3 (first_line_house_0/2/3).
 * PLACEHOLDER data: the door x values (150, 560, 830; HouseFive's is 1261) are mine, spaced along the
 * street in plot order; the art's own door points and window names are not in the tree.
 */
class HouseZero(path: String, pseudoZ: Float) : PlotHouse(path, pseudoZ, 150f)

class HouseTwo(path: String, pseudoZ: Float) : PlotHouse(path, pseudoZ, 560f)

class HouseThree(path: String, pseudoZ: Float) : PlotHouse(path, pseudoZ, 830f)
