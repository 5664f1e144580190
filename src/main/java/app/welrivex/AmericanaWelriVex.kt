/*
 * Sets up a street scene with roads, doors, a cafe, cars, ghost points and key-driven visitors.
 * createPreloadTask stores an actor loader. onStartShallow takes that loader's sprite tree and
 * factories, builds the road network from colliders and gridPoints, then places houses, whose code
 * requires the top road's lanes to be non-null. Cars come from AmericanaVehicleFactory, and
 * onDispose cancels a loader that is still running.
 */
package app.welrivex

import app.cafe.CafeChairLocation
import app.cafe.CafeManager
import app.cafe.CafeTable
import app.city.AmericanaLandscape
import app.creature.ManRouteScript
import app.scene.RoadSegment
import script.Script
import app.galvira.ActorsLoadTask
import app.galvira.Avenue
import app.galvira.CarManager
import app.galvira.RideSceneFactory
import app.galvira.SpawnItem
import app.galvira.GhostSpawner
import app.galvira.Street
import app.galvira.StreetBase
import app.galvira.StreetDoorLocation
import app.galvira.WelriVex
import app.galvira.StreetLink
import app.galvira.StreetLocation
import app.galvira.StreetPlacement
import landscape2.Vector3
import rs.core.print
import rs.core.severe
import rs.core.task.Task2
import app.city.addStreetDoor
import app.door.Door
import areas.CafePlot
import areas.FirstHousePlot
import areas.HousePlot
import areas.ShopPlot

class AmericanaWelriVex(ctx: String) : WelriVex(ctx) {
    /**
     * Set by createPreloadTask and cleared once onStartShallow has read it, so onDispose finds it
     * only if start never ran.
     */
    private var actorsPreloadTask: ActorsLoadTask? = null

    /**
     * Positions 0 and 3 hold RoadSegments and positions 1 and 4 hold Streets, the kinds the casts
     * on streets in this class expect.
     */
    @JvmField
    var colliders = arrayOf<StreetBase>(
        RoadSegment(
        -300.0f, 1500.0f,
        831f, 810f,
        arrayOf(StreetPlacement(1, 831f, 831f), StreetPlacement(2, 800f, 800f)), ),

        Street(-300.0f, 1500.0f, 852f, 860f),
        Street(-300.0f, 1500.0f, 975f),

        RoadSegment(-300.0f, 1500.0f,
        1000f, 1070f,
        arrayOf(StreetPlacement(1, 1050f, 1050f), StreetPlacement(2, 1000f, 1000f))),

        Street(-300.0f, 1500.0f, 1085.0f, 1095f),
        Avenue(403.0f, 403.0f, 25.0f, 30.0f, 1095.0f, 860.0f),
        Avenue(790.0f, 790.0f, 25.0f, 30.0f, 1095.0f, 860f)
    )

    private val gridPoints = arrayOf(
        StreetLink(0, 0), StreetLink(1, 0), StreetLink(2, 0), StreetLink(3, 0), StreetLink(4, 0), StreetLink(0, 1),
        StreetLink(1, 1), StreetLink(2, 1), StreetLink(3, 1), StreetLink(4, 1)
    )

    /**
     * Two tables with two chairs each; each chair is linked to the cafe and its table before being
     * added. Coordinates are unscaled values times the view scale: cafeChair1's first x is (803 -
     * 177) * scale, 313 at a scale of 0.5.
     */
    private fun createCafe(): CafeManager {
        val scale = getViewScale()
        val street = streets[1] as Street
        val cafe = CafeManager(this)
        setSidewalks(cafe)

        var table = CafeTable("cafeTable1")
        cafe.addTable(table)
        var chair: CafeChairLocation = CafeChairLocation("cafeChair1", street, (803 - 177) * scale, 890 * scale,
            (620 - 0) * scale, (1117 - 0) * scale, 2)
        chair.cafe = cafe
        chair.table = table
        cafe.addChair(chair)

        chair = CafeChairLocation("cafeChair2", street, (831 - 177) * scale, 890 * scale, (660 - 0) * scale,
            (1117 - 0) * scale, 1)
        chair.cafe = cafe
        chair.table = table
        cafe.addChair(chair)


        table = CafeTable("cafeTable2")
        cafe.addTable(table)
        chair = CafeChairLocation("cafeChair3", street, (901 - 177) * scale, 890 * scale, (715 - 0) * scale,
            (1117 - 0) * scale, 2)
        chair.cafe = cafe
        chair.table = table
        cafe.addChair(chair)

        chair = CafeChairLocation("cafeChair4", street, (930 - 177) * scale, 890 * scale, (760 - 0) * scale,
            (1117 - 0) * scale, 1)
        chair.cafe = cafe
        chair.table = table
        cafe.addChair(chair)

        return cafe
    }

    /**
     * Builds door locations on two blocks and registers each as both a random and a fixed
     * location; the cafe is created between the two blocks.
     */
    private fun placeHouses() {
        val toBottom = streets[1] as Street
        val cityLandscape = landscape as AmericanaLandscape
        val topRoad = streets[0] as RoadSegment

        var locations: List<SpawnItem?> = listOf(
            StreetDoorLocation(this, cityLandscape.blocks.snowLayer.house.door, "house0", toBottom, topRoad),
            StreetDoorLocation(this, cityLandscape.blocks.firstHouse.doorLocation(), "house1", toBottom, topRoad),
            StreetDoorLocation(this, cityLandscape.blocks.chimneyLayer.house.door, "house2", toBottom, topRoad),

            StreetDoorLocation(this, cityLandscape.blocks.signLayer.doorLocation(), "shop", toBottom, topRoad),

            StreetDoorLocation(this, cityLandscape.blocks.lightLayer.doorLocation(), "cafe", toBottom, topRoad),
            StreetDoorLocation(this, cityLandscape.blocks.garlandLayer.house.door, "house3", toBottom, topRoad),

            StreetDoorLocation(this, cityLandscape.blocks.heartLayer.doorLocation(), "house4", toBottom, topRoad),
            StreetDoorLocation(this, cityLandscape.blocks.ladybugLayer.house.door, "house5", toBottom, topRoad)
        )
        // Throws if the top road has no lanes yet, so this must run after initRoadNetwork, as
        // onStartShallow orders it.
        val lanes = checkNotNull(topRoad.lanes)
        // Replaces, rather than appends to, the first lane's locations.
        lanes[0].locations = locations

        // The casts throw on a null item; none of the listed items is null.
        for (i in locations.indices) {
            addRandomLocation(locations[i] as SpawnItem)
            addLocation(locations[i] as SpawnItem)
        }

        val cafeSpawner = createCafe()
        setSidewalks(cafeSpawner)

        val rightRoad = streets[4] as Street
        val leftRoad = streets[3] as RoadSegment

        locations = listOf(
            StreetDoorLocation(this, cityLandscape.townHallBlocks.church.door, "church", rightRoad, leftRoad),

            StreetDoorLocation(this, cityLandscape.townHallBlocks.townHall.door, "townHall.door1", rightRoad,
                leftRoad),

            StreetDoorLocation(this, cityLandscape.townHallBlocks.townHall.secondDoorLocation(),
                "townHall.door2", rightRoad, leftRoad),

            StreetDoorLocation(this, cityLandscape.townHallBlocks.house.door, "house2", rightRoad,
                leftRoad)
        )

        for (i in locations.indices) {
            addRandomLocation(locations[i] as SpawnItem)
            addLocation(locations[i] as SpawnItem)
        }

        // The town-hall doors go on the lane of street 3, so the upper-block doors stay on the top
        // road's lane.
        checkNotNull(leftRoad.lanes)[0].locations = locations
    }

    /**
     * Bound to key "q". The new man is added to the scene before a seat is sought, so when bench 2
     * is full he stays unseated and only a severe log is written.
     */
    private fun seatVisitor() {
        val man = menController.createMan(6)
        man.targetScale = 0.1f
        addActor(man)

        val bench = benches[2]
        val seat = bench.findFreeSeat(man)

        if (seat == null) {
            severe("All seats are busy")
        } else {
            bench.occupy(seat)
        }
    }


    /**
     * Bound to key "w": walks a new man from x 1000 on street 1 to location "area5". The cast
     * throws if that id is missing or is not a StreetLocation.
     */
    private fun walkVisitor() {
        val man = menController.createMan(6)
        man.targetScale = 0.1f
        addActor(man)

        val street = streets[1] as Street
        val startLocation = StreetLocation()
        startLocation.road = street
        startLocation.positionX = 1000f
        startLocation.positionZ = street.getInterpolatedZ()
        val endLocation = getLocationById("area5") as StreetLocation
        val route = menController.router.findRoute(startLocation, endLocation)
        val script: Script = ManRouteScript(man, route)
        // ScriptEndListener does nothing, so the end of the route needs no handling here.
        script.onFinishCallback = ScriptEndListener()
        man.runScript(script)
    }

    /**
     * Bound to key "e"; does nothing when there is no garbage controller.
     */
    private fun stopAvatar() {
        garbageController?.setEnabled(false)
    }

    private fun onActionQ() {
        seatVisitor()
    }

    private fun onActionW() {
        walkVisitor()
    }

    /**
     * Cars here come from AmericanaVehicleFactory's weighted list, which includes its Harley and
     * school bus.
     */
    override fun createCarController(): CarManager {
        val carController = CarManager(this)
        val factory = AmericanaVehicleFactory(this)
        carController.factory = factory
        return carController
    }

    class ScriptEndListener : Script.Listener {
        override fun onFinish(s: Script) {
        }
    }

    /**
     * Stored so that onStartShallow can take the loaded sprite tree and factories from the same
     * task.
     */
    override fun createPreloadTask(): Task2 {
        val task = ActorsLoadTask(context2, "assets://landscape/share/town/town_actors", 1.7916666f)
        actorsPreloadTask = task
        return task
    }

    /**
     * The sprite tree is disposed only while attached, and super.onDispose runs after this class's
     * cleanup.
     */
    override fun onDispose() {
        print("AmericanaStreeetLife.doDispose()")
        val task = actorsPreloadTask
        if (task != null) {
            print("classicTownActorsPreloadTask.isRunning()=" + task.isRunning())
            if (task.isRunning()) {
                task.cancel()
            }
            actorsPreloadTask = null
        }
        if (isAttached()) {
            actorsSpriteTree.dispose()
        }
        super.onDispose()
    }

    /**
     * Handles only "q", "w" and "e", returning true for those; null and any other id return false.
     */
    override fun matchesName(id: String?): Boolean {
        if (id == "q") {
            onActionQ()
            return true
        }

        if (id == "w") {
            onActionW()
            return true
        }

        if (id == "e") {
            stopAvatar()
            return true
        }

        return false
    }

    override fun onStartShallow() {
        super.onStartShallow()
        print("AmericanaWelriVex.doStart()")
        // Throws if createPreloadTask has not run or if this start runs twice, since the reference
        // is cleared below.
        val task = checkNotNull(actorsPreloadTask)
        actorsSpriteTree = task.getSpriteTree()
        cachedContext = task.getArmatureFactory()
        armatureFactories = task.getArmatureFactoryCollection()
        actorsPreloadTask = null

        // Runs before placeHouses, which requires the top road's lanes to be non-null.
        initRoadNetwork(colliders, gridPoints)
        val street = streets[1] as Street
        scale2 = street.startZ
        placeHouses()
    }

    /**
     * When a garbage controller exists, gives vespa and Harley rides a weight of 0.5 each.
     */
    override fun onAttachComplete() {
        super.onAttachComplete()
        garbageController?.let {
            it.weights[RideSceneFactory.vespaIndex] = 0.5f
            it.weights[RideSceneFactory.harleyIndex] = 0.5f
        }
    }

    /**
     * Five ghost points; only the first sets y (300), and the rest are made with createXZ.
     */
    protected override fun createSignController(): GhostSpawner {
        val signController = GhostSpawner(this)
        val ghostPoints = arrayOf(
            Vector3.create(840f, 300f, 1034f),
            Vector3.createXZ(940f, 1146f),
            Vector3.createXZ(615f, 1127f),
            Vector3.createXZ(684f, 1047f),
            Vector3.createXZ(890f, 1105f)
        )
        signController.vectorPoints = ghostPoints
        return signController
    }
}

/**
 * The street door of a plot whose house has none of its own, added to the house when asked (once, in
 * placeHouses, before the plots attach).
 * PLACEHOLDER data: the door x values (unscaled art units) are mine, between the doors of the
 * neighbouring areas' houses (150, 560, 830, 1261) in plot order; the cafe's lies by its chairs.
 */
private fun HousePlot.doorLocation(): Door {
    // FirstHousePlot, ShopPlot and CafePlot are tested in order; any other plot gets 1045.
    val x = when (this) {
        is FirstHousePlot -> 355f
        is ShopPlot -> 650f
        is CafePlot -> 740f
        else -> 1045f
    }
    return house.addStreetDoor(x)
}
