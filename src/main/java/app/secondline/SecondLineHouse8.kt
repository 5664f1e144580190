/*
 * Second-line house with chimney smoke whose setup builds four windows through the controller and
 * a fifth, w5, by hand inside its own Room.
 */
package app.secondline

import app.door.DoorBase
import app.house.NightWindow
import app.house.Room
import app.landscape.items.ChimneySmokeItem
import app.layers.RandomUtils
import app.util.DelayRange

class SecondLineHouse8(path: String, z: Float) : DoorBase(path, z) {

    companion object {
        private val SMALL_SIZE = DelayRange(8.5f, 11f)
        private val LARGE_SIZE = DelayRange(20f, 23f)
    }

    init {
        ChimneySmokeItem.attach(this, 70f, 5f, 310f)
    }

    override fun onSetup() {
        val factory = self.controller
        factory.createNamedWindow(factory.createDefault(), "w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
        // The Room's offsetX is drawn by RandomUtils.randomFloatInRange from SMALL_SIZE (8.5 to
        // 11) and offsetY from LARGE_SIZE (20 to 23).
        val room = Room(this, 2)
        room.offsetX = RandomUtils.randomFloatInRange(SMALL_SIZE)
        room.offsetY = RandomUtils.randomFloatInRange(LARGE_SIZE)
        val window = NightWindow(room, "w5")
        room.addChild(window)
    }
}
