/*
 * Builds the plot of the second house from the house, a bench, four fences and a shadow.
 * onStartShallow then wires the plot into welriVex: it registers a random gate location, the door
 * location and the bench. Finally it starts a MenController at path depth 860 * scale. onInit must
 * come first, since house is lateinit, and street must already be set.
 */
package areas

import app.landscape.items.SeasonalGroundPart
import app.landscape.items.ShadowDecoration
import app.galvira.DoorSpawner
import app.galvira.Street
import app.galvira.WelriVex
import bench.Bench
import landscape2.LandscapePart
import app.util.DelayRange

/**
 * Участок дома first_line_house_2: лавочка, забор, тень
 */
class AreaTwo(private val welriVex: WelriVex) : LandscapePart(null) {

    /**
     * Created in onInit; the gate and door spawner read house.door, so they need onInit to have
     * run.
     */
    lateinit var house: HouseTwo

    lateinit var bench: Bench

    lateinit var street: Street

    lateinit var gateLocation: AreaTwoGate

    lateinit var doorLocation: DoorSpawner

    lateinit var menController: MenController

    override fun onInit() {
        house = HouseTwo("first_line_house_2", 245.0f)
        addPart(house)
        house.zIndex = zIndex

        bench = Bench("bench1", 245.0f, 2)
        bench.directionX = 930.0968f * scale
        // Both bench directions equal 930.0968f * scale.
        bench.directionZ = bench.directionX
        bench.positionZ = 1101 * scale
        bench.animateDelayRange = DelayRange(170 * scale, 190 * scale)
        addPart(bench)

        addPart(SeasonalGroundPart("fence2", 245.0f).apply { directionZ = 860.0f * scale })
        addPart(SeasonalGroundPart("fence3", 245.0f).apply { directionZ = 860.0f * scale })
        addPart(SeasonalGroundPart("fence4", 245.0f).apply { directionZ = 974 * scale })
        addPart(SeasonalGroundPart("fence5", 245.0f))
        // The shadow's directionZ is 852 * scale, slightly less than the 860 * scale of fence2 and
        // fence3.
        addPart(ShadowDecoration("shadow", 245.0f).apply { directionZ = 852 * scale })

    }

    override fun onStartShallow() {
        gateLocation = AreaTwoGate(this, "area2")

        welriVex.addRandomLocation(gateLocation)

        doorLocation = DoorSpawner(welriVex, house.door, "area2.house.door")

        welriVex.addLocation(doorLocation) // место у двери (в доме)

        welriVex.addBench(bench)

        // The started controller makes scriptFor send each gate arrival to the house door, not to
        // the street exit.
        menController = MenController(street, bench, doorLocation, gateLocation, 860 * scale)
        menController.start()
    }

}
