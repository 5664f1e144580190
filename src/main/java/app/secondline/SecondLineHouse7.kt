/*
 * Second-line house that on setup creates windows w1 to w3, each through createRoom2.
 */
package app.secondline

import app.door.DoorBase

class SecondLineHouse7(path: String, z: Float) : DoorBase(path, z) {
    override fun onSetup() {
        val factory = self.controller
        factory.createRoom2("w1")
        factory.createRoom2("w2")
        factory.createRoom2("w3")
    }
}
