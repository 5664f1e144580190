package areas

import app.landscape.items.SeasonalGroundPart
import app.galvira.DoorSpawner
import app.galvira.Street
import app.galvira.WelriVex
import bench.Bench
import landscape2.LandscapePart
import app.util.DelayRange

/**
 * Участок дома first_line_house_0: лавочка, кусты, фламинго, забор, туи
 */
class AreaZero(private val welriVex: WelriVex) : LandscapePart(null) {

    /**
     * Created at construction, not in onInit, so the door can be read as soon as the area exists;
     * onInit only attaches it and copies zIndex.
     */
    @JvmField
    val house = HouseZero("first_line_house_0", 245.0f)

    lateinit var bench: Bench

    /**
     * Must be assigned before onStartShallow: the gate reads street in its init block and the
     * controller takes it in its constructor.
     */
    lateinit var street: Street

    lateinit var gateLocation: AreaZeroGate

    lateinit var doorLocation: DoorSpawner

    lateinit var menController: MenController

    /**
     * Runs before onStartShallow, which reads bench and house.door set here.
     */
    override fun onInit() {
        addPart(house)
        // Set after addPart so the house draws on the same layer as the area.
        house.zIndex = zIndex

        bench = Bench("bench2", 245.0f, 2)
        bench.directionX = scale * 930.0968f
        // Z offset is tied to X, so both stay equal when X changes.
        bench.directionZ = bench.directionX
        bench.positionZ = 1101 * scale
        // Negative bounds such as -152 * scale to -132 * scale are passed as they stand.
        bench.animateDelayRange = DelayRange(-152 * scale, -132 * scale)
        addPart(bench)

        addPart(SeasonalGroundPart("bush4", 245.0f))
        val bush5 = SeasonalGroundPart("bush5", 245.0f)
        addPart(bush5)
        bush5.directionZ = scale * 860.0f
        addPart(SeasonalGroundPart("bush6", 245.0f))
        addPart(SeasonalGroundPart("flamingo1", 245.0f))
        val fence12 = SeasonalGroundPart("fence12", 245.0f)
        fence12.directionZ = scale * 860.0f
        addPart(fence12)
        addPart(SeasonalGroundPart("thuya7", 245.0f))
        addPart(SeasonalGroundPart("thuya8", 245.0f))
        addPart(SeasonalGroundPart("thuya9", 245.0f))

    }

    override fun onStartShallow() {
        // The gate must exist before the controller, and the gate init block needs street already
        // set.
        gateLocation = AreaZeroGate(this, "area0")

        welriVex.addRandomLocation(gateLocation)

        doorLocation = DoorSpawner(welriVex, house.door, "area0.house.door")

        welriVex.addLocation(doorLocation) // место у двери (в доме)

        welriVex.addBench(bench)

        // The gate's createAction calls menController, so the controller must be built before any
        // man spawns at the gate.
        menController = MenController(street, bench, doorLocation, gateLocation, 860 * scale)
        menController.start()
    }

}

/**
 * The people of an area (a house's plot on the street). While started, a man who comes onto the
 * street at the area's [gate] walks along the street to the house's [door] and goes in; stopped,
 * he walks on and leaves the street at its far end. [pathZ] is the depth of the plot's front path.
 */
class MenController(
    val street: Street,
    val bench: Bench,
    private val door: DoorSpawner,
    private val gate: app.galvira.SpawnItem,
    val pathZ: Float
) {
    private var running = false

    fun start() {
        running = true
    }

    fun stop() {
        running = false
    }

    /** The walk of a man who appears at the gate. */
    fun scriptFor(man: app.creature.Man): script.Script {
        val route = ArrayList<app.galvira.StreetLocation>()
        route.add(if (running) AreaDoorEntry(door, street) else createStreetExit())
        return app.creature.ManRouteScript(man, route)
    }

    /** The street's end away from the gate; a man who reaches it leaves the scene. */
    private fun createStreetExit(): app.galvira.StreetLocation {
        val location = app.galvira.StreetLocation()
        location.road = street
        val side = if (gate.positionX <= (street.startX + street.endX) / 2) 2 else 1
        location.anchor = side
        location.positionX = if (side == 1) street.startX else street.endX
        location.positionZ = street.getInterpolatedZ()
        location.direction = if (side == 1) 1 else 2
        return location
    }

    /** The house door as the end of a walk: there the man goes in through the door. */
    private class AreaDoorEntry(private val door: DoorSpawner, street: Street) : app.galvira.StreetLocation() {
        init {
            locationId = door.locationId
            road = street
            positionX = door.positionX
            positionZ = door.positionZ
        }

        // Direction 3 (away from the viewer) walks him in through the door.
        override fun createAction(man: app.creature.Man): script.Script =
            app.creature.DoorScript(man, door).apply { pendingDirection = 3 }
    }
}
