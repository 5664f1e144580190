package app.trains

import app.door.DoorBase

/**
 * A scene without doors
 */
class EmptyScene(path: String, scale: Float) : DoorBase(path, scale) {

    /**
     * Builds nothing, so this scene has no rooms and no doors.
     */
    override fun onSetup() {

    }
}
