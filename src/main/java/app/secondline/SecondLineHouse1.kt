/*
 * Second-line house whose setup creates four windows, w1 to w4, each through createRoom2.
 */
package app.secondline

import app.door.DoorBase

class SecondLineHouse1(path: String, z: Float) : DoorBase(path, z) {
    override fun onSetup() {
        val factory = self.controller
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
        factory.createRoom2("w4")
    }
}
