/*
 * Second-line house whose setup makes w0 through createRoom1 and w1 to w4 through createRoom2.
 */
package app.secondline

import app.door.DoorBase

class SecondLineHouse6(path: String, z: Float) : DoorBase(path, z) {
    override fun onSetup() {
        val factory = self.controller
        factory.createRoom1("w0")
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
    }
}
