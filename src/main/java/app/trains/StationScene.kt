/*
 * Builds a station scene: the constructor attaches a clock and several seasonal ground parts, and
 * onSetup later creates four rooms through the controller and puts a door in three of them. The
 * door fields are filled only by onSetup, so they must not be read before it runs.
 */
package app.trains

import app.door.Door
import app.door.DoorBase
import clock.ClockActor
import app.landscape.items.SeasonalGroundPart
import graphics.math.Vec2

class StationScene(path: String, scale: Float) : DoorBase(path, scale) {

    /**
     * These are lateinit, so reading any of them before onSetup throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1: Door
    lateinit var door2: Door
    lateinit var door3: Door

    init {
        addChild(ClockActor("clock", 170f))
        addChild(SeasonalGroundPart("flowers_center", 170f))
        addChild(SeasonalGroundPart("name_board", 170f))
        SeasonalGroundPart("board1", 170f).also {
            it.setColorName("light")
            addChild(it)
        }
        SeasonalGroundPart("board2", 170f).also {
            it.setColorName("light")
            addChild(it)
        }
        SeasonalGroundPart("board3", 170f).also {
            it.setColorName("light")
            addChild(it)
        }
    }


    override fun onSetup() {
        val f = self.controller
        val w1 = f.createRoom2("w1")
        door1 = Door(w1, "door1")
        door1.openAnimName = "door_open-01"
        door1.closedAnimName = "door_close-01"
        // Entry points are given in unscaled units and multiplied by scale, so with a scale of 0.5
        // this point becomes (226.5, 578).
        door1.enterScreenPoint = Vec2(453 * scale, 1156 * scale)
        door1.sideIndex = 8
        door1.doorSlider.setDistance(120f)
        door1.doorSlider.setSide(1)
        w1.addChild(door1)

        // Room w2 is created but gets no door.
        f.createRoom2("w2")

        val w3 = f.createRoom2("w3")
        door3 = Door(w3, "door3")
        door3.openAnimName = "door_open-01"
        door3.closedAnimName = "door_close-01"
        door3.enterScreenPoint = Vec2(753 * scale, 1156 * scale)
        door3.sideIndex = 8
        door3.doorSlider.setDistance(120f)
        door3.doorSlider.setSide(2)
        w3.addChild(door3)

        // door2 lives in room w4 and differs from the other doors: it uses the second animation
        // set, side index 20, and 100 for both its left and main sliders.
        val w4 = f.createRoom2("w4")
        door2 = Door(w4, "door2")
        door2.openAnimName = "door_open-02"
        door2.closedAnimName = "door_close-02"
        door2.enterScreenPoint = Vec2(660 * scale, 1156 * scale)
        door2.sideIndex = 20
        door2.leftDoorSlider.setDistance(100f)
        door2.doorSlider.setDistance(100f)
        door2.doorSlider.setSide(2)
        w4.addChild(door2)
    }
}
