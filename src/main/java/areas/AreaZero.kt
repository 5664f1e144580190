package areas

import app.landscape.items.SeasonalGroundPart
import app.galvira.DoorSpawner
import app.galvira.Street
import app.galvira.WelriVex
import furniture.Bench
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
