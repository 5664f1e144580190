/*
 * A street facade at pseudo-depth 310. It carries chimney smoke, a static garland, a half-speed
 * animated garland and a clock. On setup it builds its windows and rooms through the controller.
 * Room w14 holds two sliding doors with the same open and close animations. They stand 42 units
 * apart at the same height and sit on different sides.
 */
package soldalin

import app.door.Door
import app.door.DoorBase
import app.house.NightWindow
import app.landscape.items.ChimneySmokeItem
import clock.ClockActor
import graphics.math.Vec2
import lighting.LampComponent

class StreetFacade(path: String) : DoorBase(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        // The smoke is placed at 228, 6 at the facade's own pseudoZ.
        ChimneySmokeItem.attach(this, 228f, 6f, pseudoZ)

        val gs = LampComponent("garlandStatic")
        gs.setPseudoZ(310f)
        gs.setLampStyle(2)
        add(gs)
        val g1 = LampComponent("garland")
        g1.setPseudoZ(310f)
        g1.setLampStyle(4)
        g1.speed = 0.5f
        add(g1)

        add(ClockActor("clock", 310f))
    }

    override fun onSetup() {
        val factory = controller
        val room = factory.createWindow("w1")
        // w2 is a night window nested inside room w1.
        room.addChild(NightWindow(room, "w2"))
        factory.createWindow("w3")
        factory.createRoom("w4")
        factory.createNamedWindow(factory.createRoom("w5"), "w6")
        val room7 = factory.createRoom("w7")
        factory.createNamedWindow(room7, "w8")
        factory.createNamedWindow(room7, "w9")
        factory.createNamedWindow(factory.createRoom("w10"), "w11")
        factory.createNamedWindow(factory.createRoom("w12"), "w13")
        val room14 = factory.createRoom("w14")
        this.door1 = Door(room14, "door1")
        this.door1.openAnimName = "door_open-02"
        this.door1.closedAnimName = "door_close-01"
        // Entry points are scaled by the view scale so they stay on the door: at scale 0.5 this
        // one becomes 276, 515.
        this.door1.enterScreenPoint = Vec2(552f * this.getViewScale(), 1030f * this.getViewScale())
        this.door1.sideIndex = 8
        this.door1.doorSlider.setDirection(2)
        room14.addChild(this.door1)
        this.door2 = Door(room14, "door2")
        this.door2.openAnimName = "door_open-02"
        this.door2.closedAnimName = "door_close-01"
        this.door2.enterScreenPoint = Vec2(594f * this.getViewScale(), 1030f * this.getViewScale())
        this.door2.sideIndex = 4
        // Door2's slider is offset by 120 from door1's.
        this.door2.doorSlider.setOffset(120f)
        this.door2.doorSlider.setDirection(2)
        room14.addChild(this.door2)
        factory.createNamedWindow(factory.createRoom("w15"), "w16")
    }
}
