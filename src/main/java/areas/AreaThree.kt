/*
 * Builds the plot of the third house. onInit creates the house, a lounge-place bench and the
 * decorations. onStartShallow registers the gate spawn, the door spot and the bench with welriVex.
 * It then creates a started MenController that routes men from the gate to the door. The order is
 * fixed: the house exists only after onInit, and street must be assigned before onStartShallow
 * reads it.
 */
package areas

import app.landscape.items.SeasonalGroundPart
import app.galvira.DoorSpawner
import app.galvira.Street
import app.galvira.WelriVex
import bench.Bench
import landscape2.LandscapePart
import app.util.DelayRange

/**
 * Участок дома first_line_house_3: шезлонг, куст, почтовый ящик, гриль, бассейн, туи, забор
 */
class AreaThree(private val welriVex: WelriVex) : LandscapePart(null) {

    /**
     * Assigned only in onInit, so constructing AreaThreeGate or the DoorSpawner before onInit
     * throws UninitializedPropertyAccessException.
     */
    lateinit var house: HouseThree

    lateinit var bench: Bench

    lateinit var street: Street

    lateinit var gateLocation: AreaThreeGate

    lateinit var doorLocation: DoorSpawner

    lateinit var menController: MenController

    override fun onInit() {
        house = HouseThree("first_line_house_3", 245.0f)
        addPart(house)
        house.zIndex = zIndex

        bench = Bench("loungePlace", 245.0f, 2)
        bench.directionX = 929.0968f * scale
        // Both bench directions equal 929.0968f * scale.
        bench.directionZ = bench.directionX
        bench.positionZ = 1106 * scale
        bench.animateDelayRange = DelayRange(844 * scale, 873 * scale)
        addPart(bench)

        addPart(SeasonalGroundPart("bush2", 245.0f))
        addPart(Postbox("postbox", 245.0f))
        addPart(SeasonalGroundPart("grill", 245.0f))
        addPart(SeasonalGroundPart("pool", 245.0f))
        addPart(SeasonalGroundPart("thuya4", 245.0f))
        addPart(SeasonalGroundPart("thuya5", 245.0f))
        addPart(SeasonalGroundPart("thuya6", 245.0f))
        addPart(SeasonalGroundPart("fence6", 245.0f).apply { directionZ = 860.0f * scale})
        // fence7 sits at 974 * scale, deeper than fence6 and fence8 at 860 * scale.
        addPart(SeasonalGroundPart("fence7", 245.0f).apply { directionZ = 974 * scale })
        addPart(SeasonalGroundPart("fence8", 245.0f).apply { directionZ = 860.0f * scale })
        addPart(SeasonalGroundPart("fence9", 245.0f))

    }

    override fun onStartShallow() {
        gateLocation = AreaThreeGate(this, "area3")

        welriVex.addRandomLocation(gateLocation)

        doorLocation = DoorSpawner(welriVex, house.door, "area3.house.door")

        welriVex.addLocation(doorLocation) // место у двери (в доме)

        welriVex.addBench(bench)

        // start() runs inside apply, so the controller is already started when the assignment
        // completes, and scriptFor returns the door-entry route rather than the street exit.
        menController = MenController(street, bench, doorLocation, gateLocation, scale * 860.0f).apply { start() }
    }

}
