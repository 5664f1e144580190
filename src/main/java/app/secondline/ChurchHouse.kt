/*
 * Church building with chimney smoke attached at construction and three windows, w1 to w3, each
 * created through createRoom1 on setup.
 */
package app.secondline

import app.door.DoorBase
import app.landscape.items.ChimneySmokeItem

class ChurchHouse(path: String, z: Float) : DoorBase(path, z) {

    init {
        ChimneySmokeItem.attach(this, 57f, 98f, 310f)
    }

    override fun onSetup() {
        val factory = self.controller
        factory.createRoom1("w1")
        factory.createRoom1("w2")
        factory.createRoom1("w3")
    }
}
