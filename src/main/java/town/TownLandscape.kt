/*
 * Sets up one town scene. A preload task loads actor assets; onStartShallow takes its sprite tree
 * and armature factories, builds the road network from the fixed street table and grid links, then
 * places door locations, a cafe and avenue queues. It also supplies a car manager backed by
 * CarFactory and a sign spawner with fixed XZ points, and maps the debug names q, w and e to
 * stopping spawners. Disposal cancels a still-running preload task before the base class cleans
 * up.
 */
package town

import app.cafe.CafeChairLocation
import app.cafe.CafeManager
import app.cafe.CafeTable
import app.scene.RoadSegment
import app.scenery2.WelriVexScene
import app.galvira.ActorsLoadTask
import app.galvira.ActorSpawner
import app.galvira.Avenue
import app.galvira.CarManager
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
import rs.core.task.Task2

class TownLandscape(path: String) : WelriVex(path) {
    private var actorsTask: ActorsLoadTask? = null

    /**
     * The order of this array is relied on. Index 0 is cast to RoadSegment in setupStreets, and
     * index 1 is cast to Street in createCafe and onStartShallow, so reordering makes those casts
     * throw.
     */
    private val streetParts: Array<StreetBase> = arrayOf(
        /*roadSegment:*/RoadSegment (-292f, 1500f, 786f, 763f, arrayOf(StreetPlacement(1, 786f, 786f), StreetPlacement(2, 763f, 763f))),
        /*road:*/Street (-292f, 1500f, 805f),

        /*road:*/Street (-292f, 1500f, 940f,),
        /*roadSegment:*/RoadSegment(-292f, 1500f, 945f, 945f, arrayOf(StreetPlacement(2, 945f))),
        /*roadSegment:*/RoadSegment(-292f, 1500f, 1130f, 1130f, arrayOf(StreetPlacement(1, 1130f))),
        /*road:*/Street(-292f, 1500f, 1150f),

        /*avenue:*/Avenue(295f, 290f, 10f, 50f, 1150f, 805f),
        /*avenue:*/Avenue(510f, 500f, 60f, 50f, 940f, 805f),
        /*avenue:*/Avenue(570f, 570f, 50f, 40f, 940f, 805f),
        /*avenue:*/Avenue(847f, 862f, 40f, 58f, 1150f, 805f),
    )

    /**
     * These links are passed with streetParts to initRoadNetwork. The second argument runs from 0
     * to 3 across four groups of six, five, five and six links.
     */
    private val gridCells = arrayOf(
        /*1:*/StreetLink(0, 0),
        /*2:*/StreetLink(1, 0),
        /*3:*/StreetLink(2, 0),
        /*4:*/StreetLink(3, 0),
        /*5:*/StreetLink(4, 0),
        /*6:*/StreetLink(5, 0),


        /*7:*/StreetLink(0, 1),
        /*8:*/StreetLink(1, 1),
        /*9:*/StreetLink(2, 1),
        /*10:*/StreetLink(3, 1),
        /*11:*/StreetLink(4, 1),

        /*12:*/StreetLink(0, 2),
        /*13:*/StreetLink(1, 2),
        /*14:*/StreetLink(2, 2),
        /*15:*/StreetLink(3, 2),
        /*16:*/StreetLink(4, 2),

        /*17:*/StreetLink(0, 3),
        /*18:*/StreetLink(1, 3),
        /*19:*/StreetLink(2, 3),
        /*20:*/StreetLink(3, 3),
        /*21:*/StreetLink(4, 3),
        /*22:*/StreetLink(5, 3),
    )

    init {
        scale = 400f
    }

    private fun createCafe(): CafeManager {
        // Throws ClassCastException if landscape is not a WelriVexScene.
        val townScene = landscape as WelriVexScene
        // Every position below is multiplied by viewScale. With viewScale 2, chair1 sits at worldX
        // 670 and screenY 2278.
        val x0 = viewScale
        val road = streetParts[1] as Street

        val cafe = CafeManager(this)
        // The cafe is stored in caffeteria here, so setupStreets can ignore the return value.
        caffeteria = cafe
        cafe.setChildName("cafe")
        cafe.setLighting(townScene.houseLine1.cafe1.getDoor())

        // Table 1 gets chair1 through both the chair's table field and table.chairs, like the
        // later chairs.
        var table = CafeTable("table1")
        cafe.addTable(table)

        var chair = CafeChairLocation(
            id = "chair1",
            street = road,
            worldX = 335 * x0,
            worldZ = 825 * x0,
            screenX = 337 * x0,
            screenY = 1139 * x0,
            direction = 1
        )
        chair.cafe = cafe
        table.chairs.add(chair)
        chair.table = table
        cafe.addChair(chair)

        table = CafeTable("table2")
        cafe.addTable(table)
        chair = CafeChairLocation(
            id = "chair2",
            street = road,
            worldX = 360 * x0,
            worldZ = 825 * x0,
            screenX = 358 * x0,
            screenY = 1140.5f * x0,
            direction = 2
        )
        chair.cafe = cafe
        table.chairs.add(chair)
        chair.table = table
        cafe.addChair(chair)

        // table is not reassigned here, so chair3 joins table2 next to chair2.
        chair = CafeChairLocation(
            id = "chair3",
            street = road,
            worldX = 391 * x0,
            worldZ = 825 * x0,
            screenX = 394 * x0,
            screenY = 1140.5f * x0,
            direction = 1
        )
        chair.cafe = cafe
        table.chairs.add(chair)
        chair.table = table
        cafe.addChair(chair)

        return cafe
    }

    private fun setupStreets() {
        // Runs from onStartShallow after initRoadNetwork, so roads and avenues are read only after
        // the network is built.
        val road = roads[1] as Street
        val roadSegment = streetParts[0] as RoadSegment
        val lane = roadSegment.lanes[0]

        val houseLineOwnerScene = landscape as WelriVexScene
        val spawnItems = arrayOf(
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.pizza.getDoor(), "pizza", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.house2.getDoor(), "house2", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.cafe1.getDoorPoint(), "cafe1", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.cafe2.getDoor(), "cafe2", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.fineFoods.getDoor(), "fineFoods", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.shoes.getDoor(), "shoes", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.house0().getDoor(), "house0", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.hotel.getDoor(), "hotel", road, roadSegment),
            StreetDoorLocation(this, houseLineOwnerScene.houseLine1.house8().getDoor(), "house8", road, roadSegment),
        )
        val entries = spawnItems.asList()
        // All nine door locations become the entries of the first lane of streetParts[0], the same
        // segment each location was given.
        lane.entries = entries

        createCafe()

        // Each entry is registered twice: once as a random location and once as a plain location.
        for (i in 0 until entries.size) {
            addRandomLocation(entries[i])
            addLocation(entries[i])
        }

        val queueB: MutableList<StreetLocation> = ArrayList()
        val avenue0 = avenues[0] as Avenue
        avenue0.setQueue(queueB)
        val location: StreetLocation = StreetLocation()
        // Depth scales with pixel ratio; ratio 2 gives positionZ 450.
        location.positionZ = settings.getMetrics().pixelRatio * 225f
        location.placed = true
        // The queue of avenues[0] ends up holding two placed locations, this one and loc1.
        // avenues[1] gets its own empty list, avenues[3] gets one location, and avenues[2] gets no
        // queue here.
        queueB.add(location)

        (avenues[1] as Avenue).setQueue(mutableListOf())
        val loc1 = StreetLocation()
        loc1.positionZ = settings.getMetrics().pixelRatio * 225f
        loc1.placed = true
        queueB.add(loc1)

        val queueL: MutableList<StreetLocation> = ArrayList()
        val avenue1 = avenues[3] as Avenue
        avenue1.setQueue(queueL)

        val loc2 = StreetLocation()
        loc2.positionZ = settings.getMetrics().pixelRatio * 225f
        loc2.placed = true
        queueL.add(loc2)
    }

    private fun stopCarE() {
        // q and e do nothing when their spawner is null, while w throws IllegalStateException.
        val carManager = spawnerE() ?: return
        carManager.spawn(false)
    }

    private fun stopCarQ() {
        val carManager = spawnerQ() ?: return
        carManager.spawn(false)
    }

    private fun stopCarW() {
        val carManager = spawnerW() ?: error("Required value was null.")
        carManager.spawn(false)
    }

    override fun createPreloadTask(): Task2 {
        // Kept in actorsTask so onStartShallow can take its loaded outputs.
        val task = ActorsLoadTask(context2, "assets://landscape/share/town/town_actors", 1.7917134f)
        actorsTask = task
        return task
    }

    override fun onDispose() {
        var task = actorsTask
        // A task still running at dispose is cancelled and dropped. The sprite tree is disposed
        // only when attached, and this happens before the base cleanup.
        if (task != null) {
            print("myArmatureFactoryCollectionLoadTask.isRunning()=${task.isRunning()}")
            if (task.isRunning()) {
                task.cancel()
            }
            actorsTask = null
        }
        if (attached) {
            actorsSpriteTree.dispose()
        }
        super.onDispose()
    }

    override fun matchesName(name: String?): Boolean {
        // A handled name stops its spawner and returns true. Any other name, including null,
        // returns false.
        if (name == "q") {
            stopCarQ();
            return true;
        }
        if (name == "w") {
            stopCarW();
            return true;
        }
        if (name == "e") {
            stopCarE();
            return true;
        }
        return false;
    }

    override fun onStartShallow() {
        super.onStartShallow()
        // Throws if no preload task is held, for example on a second start, since the reference is
        // cleared right after its outputs are taken.
        val task = checkNotNull(actorsTask)

        actorsSpriteTree = task.getSpriteTree()
        cachedContext = task.getArmatureFactory()
        armatureFactories = task.getArmatureFactoryCollection()
        actorsTask   =  null

        // The network must exist before streetZ reads the street's startZ and before setupStreets
        // casts roads and avenues.
        initRoadNetwork(streetParts, gridCells)
        streetZ = (streetParts[1] as Street).startZ

        setupStreets()
    }

    override fun createCarController(): CarManager {
        val carController = CarManager(this)
        // Vehicles for this controller come from the weighted pick in CarFactory.
        carController.factory = CarFactory(this);
        return carController;
    }

    override fun createSignController(): GhostSpawner {
        val signController = GhostSpawner(this);
        // Seven fixed XZ points; unlike the cafe positions, they are not multiplied by viewScale.
        signController.vectorPoints = arrayOf(
            Vector3.createXZ(607f, 1103f),
            Vector3.createXZ(139f, 1168.65f),
            Vector3.createXZ(979.6f, 1160.6f),
            Vector3.createXZ(588.5f, 1141.6f),
            Vector3.createXZ(606.5f, 1059.55f),
            Vector3.createXZ(521.5f, 1111.6f),
            Vector3.createXZ(704.55f, 1198.6f),
        );
        return signController;
    }

    /**
     * The street's vehicle spawners the debug keys q, w and e stop: q the bus controller, w the
     * traffic controller, e the garbage controller (the letter for each is my choice; the code
     * names only "car spawner").
     */
    private fun spawnerQ(): ActorSpawner? = busController

    private fun spawnerW(): ActorSpawner? = trafficController

    private fun spawnerE(): ActorSpawner? = garbageController
}
