/*
 * Binds a door to a street. The door's entry x and the street's startZ place it. createAction and
 * createScript hand a man a DoorScript with the walk's depth target set. startRouteScript sends a
 * man along a route from here to a destination chosen by the men controller.
 */
package app.galvira

import app.creature.Man
import app.creature.ManRouteScript
import app.door.Door
import app.scene.RoadSegment
import landscape2.Vector3
import script.Script

class StreetDoorLocation(
    welriVex: WelriVex,
    door: Door,
    id: String,
    street: Street,
    pathPoint: RoadSegment? = null
) : DoorSpawner(welriVex, door, id) {
    init {
        this.road = street
        this.pathPoint = pathPoint
        positionX = door.enterScreenPoint.values[0]
        positionZ = street.startZ
    }

    /** Where a man stands to go in: the door's entry x, at the street's start depth, on the ground. */
    val entrance: Vector3
        get() = Vector3(positionX, 0f, positionZ)

    /** The door's x along the street. */
    val x: Float
        get() = positionX

    override fun createAction(man: Man): Script {
        // Direction 3 is the value DoorScript.onStart checks before warning that the door is busy.
        man.direction = 3
        val script = DoorScript(this, man)
        // The man walks in at his current depth.
        script.walkScript.targetZ = man.worldZ
        return script
    }

    override fun createScript(man: Man, z: Float): Script {
        // The man is disabled; when z is NaN, the walk targets a random depth along the road.
        man.isEnabled = false
        val script = DoorScript(this, man)
        script.walkScript.targetZ = if (z.isNaN()) (road as Street).getInterpolatedZ() else z
        return script
    }

    fun startRouteScript(man: Man) {
        val controller = man.welriVex.menController
        val goal = controller.pickDestination(man, this)
        val route = controller.router.findRoute(this, goal)
        man.runScript(ManRouteScript(man, route))
    }
}
