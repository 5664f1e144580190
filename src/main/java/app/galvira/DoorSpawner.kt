/*
 * Puts a man into the door when he enters and passes him to spawnHandler when he leaves. The
 * spawner sits at the door's enter screen point, and its active flag is mirrored onto the door's
 * manPlaced flag.
 */
package app.galvira

import app.door.Door
import app.scene.RoadSegment
import app.creature.Man

open class DoorSpawner(
    welriVex: WelriVex,
    val door: Door,
    locationId: String?
) : SpawnItem() {

    lateinit var spawnHandler: SpawnHandler

    var pathPoint: RoadSegment? = null

    /** Set while a man walks through the door, so others wait for it. */
    var isBusy = false

    interface SpawnHandler {
        fun handleSpawn(spawner: DoorSpawner, man: Man)
    }

    override fun onManEnter(man: Man) {
        door.placeManInDoor(man)
        isActive = true
    }

    /**
     * Each write also sets door.manPlaced, so the two flags stay equal.
     */
    override var isActive: Boolean
        get() = super.isActive
        set(value) {
            super.isActive = value
            door.manPlaced = value
        }

    override fun onManExit(man: Man) {
        spawnHandler.handleSpawn(this, man)
    }

    init {
        this.locationId = locationId
        this.positionX = door.enterScreenPoint.values[0]
        this.positionZ = welriVex.view.projector.computeDepth(door.enterScreenPoint.values[1])
    }
}
