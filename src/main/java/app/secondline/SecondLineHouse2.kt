/*
 * Second-line house with chimney smoke attached at construction; setup creates w1 and w2 through
 * createRoom1 and w3 through createRoom2.
 */
package app.secondline

import app.door.DoorBase
import app.landscape.items.ChimneySmokeItem

class SecondLineHouse2(path: String, z: Float) : DoorBase(path, z) {

    init {
        ChimneySmokeItem.attach(this, 85f, 10f, 310f)
    }

    override fun onSetup() {
        val factory = self.controller
        factory.createRoom1("w1")
        factory.createRoom1("w2")
        factory.createRoom2("w3")
    }
}
