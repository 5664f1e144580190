/*
 * Setup creates w0 with createRoom1, w1 with createRoom2 and w2 with createRoom3.
 */
package app.secondline

import app.door.DoorBase

class SecondLineHouse4(path: String, z: Float) : DoorBase(path, z) {
    override fun onSetup() {
        val factory = self.controller
        factory.createRoom1("w0")
        factory.createRoom2("w1")
        factory.createRoom3("w2")
    }
}
