/*
 * Builds the plot of the fifth house. onInit adds the house, a swing bench, bushes, a postbox, a
 * flamingo, a fence and thujas as child parts. onStartShallow then registers the gate, the door
 * spot and the bench with welriVex, and it starts a MenController. onInit must run first, and
 * street must be set before onStartShallow, because the gate and the controller both read it.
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
 * Участок дома first_line_house_5: качели, кусты, почтовый ящик, фламинго, забор, туи
 */
class AreaFive(private val welriVex: WelriVex) : LandscapePart(null) {

    /**
     * Built together with the area rather than in onInit, so house.door is already there whenever
     * the gate reads it.
     */
    @JvmField
    val house = HouseFive("first_line_house_5", 245.0f)

    lateinit var bench: Bench

    /**
     * Never assigned in this class; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var street: Street

    lateinit var gateLocation: AreaFiveGate

    lateinit var doorLocation: DoorSpawner

    lateinit var menController: MenController

    override fun onInit() {
        addPart(house)
        house.zIndex = zIndex

        bench = Bench("swings", 245.0f, 2)
        bench.directionX = scale * 910.0968f
        // Both directions take the same value, scale * 910.0968.
        bench.directionZ = bench.directionX
        bench.positionZ = 1118 * scale
        bench.animateDelayRange = DelayRange(1411 * scale, 1427 * scale)
        addPart(bench)

        addPart(SeasonalGroundPart("bush7", 245.0f))
        addPart(SeasonalGroundPart("bush8", 245.0f))
        addPart(Postbox("postbox2", 245.0f).apply { directionZ = scale * 860.0f })
        addPart(SeasonalGroundPart("flamingo2", 245.0f))
        val fence13 = SeasonalGroundPart("fence13", 245.0f)
        fence13.directionZ = scale * 860.0f
        addPart(fence13)
        addPart(SeasonalGroundPart("thuya10", 245.0f))
        addPart(SeasonalGroundPart("thuya11", 245.0f))
        addPart(SeasonalGroundPart("thuya12", 245.0f))
        addPart(SeasonalGroundPart("thuya13", 245.0f))

    }

    override fun onStartShallow() {
        gateLocation = AreaFiveGate(this, "area5")

        welriVex.addRandomLocation(gateLocation)

        doorLocation = DoorSpawner(welriVex, house.door, "area5.house.door")

        welriVex.addLocation(doorLocation) // место у двери (в доме)

        welriVex.addBench(bench)

        // 860 * scale matches the directionZ of postbox2 and fence13; once started, each man
        // arriving at the gate is routed to the house door.
        menController = MenController(street, bench, doorLocation, gateLocation, 860 * scale)
        menController.start()
    }

}
