/*
 * Second-line house with chimney smoke attached at construction and two windows, w1 and w2,
 * created through createRoom2 on setup.
 */
package app.secondline

import app.door.DoorBase
import app.landscape.items.ChimneySmokeItem

class SecondLineHouse5(path: String, z: Float) : DoorBase(path, z) {

    init {
        ChimneySmokeItem.attach(this, 37f, 4f, 310f)
    }
    override fun onSetup() {
        val factory = self.controller
        factory.createRoom2("w1")
        factory.createRoom2("w2")
    }
}
