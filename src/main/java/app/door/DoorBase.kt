/*
 * Abstract House base that exposes itself as self and owns a RoomFactory.
 */
package app.door

import app.house.House

abstract class DoorBase(path: String, scale: Float) : House(path, scale) {
    val self: DoorBase
        get() = this
    val controller =  RoomFactory(this)
}
