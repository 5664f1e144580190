/*
 * Runs the station street: a single street segment with no links, the actors loaded by the preload
 * task, four benches, flowers, three street areas and the house and terminal doors.
 * createPreloadTask must run before onStartShallow, which reads the task's sprite tree and
 * factories and then builds everything. onUpdate adds bench 1 to the street or takes it off as the
 * special mode changes. spawnPedestriansForTrain sends men from the street areas to a street exit
 * or a gate, and disposeRandomSprites clears men and some bench contents.
 */
package app.trains

import app.creature.ManRouteScript
import app.creature.StreetRouter
import app.flags.StreetArea
import app.landscape.items.SeasonalGroundPart
import app.lantern.LanternsLayer
import app.galvira.ActorsLoadTask
import app.galvira.GhostSpawner
import app.galvira.MenController
import app.galvira.RideSceneFactory
import app.galvira.Street
import app.galvira.StreetBase
import app.galvira.StreetDoorLocation
import app.galvira.StreetLink
import app.town.train.PassengerTrain
import random.RandomSource
import landscape4.UpdateDelta
import landscape2.Vector3
import app.util.DelayRange
import rs.core.task.Task2
import bench.BenchItem
import app.galvira.SeatedBench

class WelriVex constructor(path: String) : app.galvira.WelriVex(path) {
    val segments = arrayOf<StreetBase>(Street(0f, 1800f, 780f, 790f))
    private lateinit var bench1: SeatedBench
    private lateinit var classicTownActorsPreloadTask: ActorsLoadTask
    /**
     * Left empty, so intersections is empty and initRoadNetwork gets no links.
     */
    private val layers = emptyArray<StreetLink>()

    private fun handleKeyE() {
    }

    /**
     * Spawns through the sign controller made by createSignController, and does nothing while that
     * controller is null.
     */
    private fun handleKeyQ() {
        val ghostSpawner = signController
        ghostSpawner?.spawn(false)
    }

    private fun handleKeyW() {
    }

    /**
     * The task is kept so that onStartShallow can take the actor sprite tree and armature
     * factories from it.
     */
    override fun createPreloadTask(): Task2 {
        val localActorsLoadTask = ActorsLoadTask(
            context2,
            "assets://landscape/share/town/town_actors",
            1.7916666f
        )
        classicTownActorsPreloadTask = localActorsLoadTask
        return localActorsLoadTask
    }

    /**
     * Runs every frame. Bench 1 is enabled only while the special mode is inactive. It is added or
     * removed only when its membership differs from that state, so it is never added twice or
     * removed twice. For example, when the mode turns on, enabled becomes false while
     * containsBench is still true, so removeBench runs.
     */
    override fun onUpdate(delta: UpdateDelta) {
        super.onUpdate(delta)
        val bench1Enabled = !context2.condition.isActive()
        val localSeatedBench = bench1
        localSeatedBench.setEnabled(bench1Enabled)
        if (this.containsBench(localSeatedBench) != bench1Enabled) {
            if (bench1Enabled) {
                addBench(localSeatedBench)
            } else {
                removeBench(localSeatedBench)
            }
        }
    }

    /**
     * Handles only the names "q", "w" and "e" and returns true for them; any other name, null
     * included, returns false.
     */
    override fun matchesName(name: String?): Boolean {
        if (name == "q") {
            handleKeyQ()
            return true
        } else if (name == "w") {
            handleKeyW()
            return true
        } else if (name == "e") {
            handleKeyE()
            return true
        }
        return false
    }

    /**
     * The order matters. The sprite fields come from the preload task first. roads and
     * intersections are set before initRoadNetwork. The benches, flowers and areas follow, and
     * createGates runs last because it needs the street and the houses' doors.
     */
    override fun onStartShallow() {
        val wrapper = classicTownActorsPreloadTask
        actorsSpriteTree = wrapper.getSpriteTree()
        cachedContext =
            wrapper.getArmatureFactory()
        armatureFactories = wrapper.getArmatureFactoryCollection()
        roads = segments.toList()
        intersections = layers.toList()
        initRoadNetwork(segments, layers)
        val landscape = this.landscape as StationLandscape
        val projector = checkNotNull(this.view.getProjector())
        // Depth is taken at view y 1165 times viewScale, then divided by the projector's scale
        // factor before it is given to the lantern layer.
        val depth = projector.computeDepth(this.view.viewScale * 1165f)
        addChild2(
            LanternsLayer(1, 5, depth / projector.scaleFactor, landscape.windModel)
        )
        val street = roads[0] as Street
        scale2 = street.startZ
        // All four benches share these values: z1 becomes each benchZ and z2 each benchY. With
        // viewScale 1 they are 791 and 1150.
        val z1 = (791 * viewScale)
        val z2 = (1150 * viewScale)
        val localSeatedBench = SeatedBench(this, street, "bench1", 170f, 2)
        localSeatedBench.benchZ = z1
        setZMeters(z1)
        localSeatedBench.setPivotRatio(0.5f)
        localSeatedBench.benchY = z2
        // The seat x ranges of the four benches are 320–340, 489–512, 592–612 and 874–905, all
        // times viewScale, so they do not overlap.
        localSeatedBench.setSeatXRange(
            DelayRange(
                320.0f * viewScale,
                340.0f * viewScale
            )
        )
        addChild2(localSeatedBench)
        // Bench 1 starts in the state onUpdate would give it, so the first update has nothing to
        // change. It is the only bench not marked unremovable.
        val bench1Enabled = !context2.condition.isActive()
        localSeatedBench.setEnabled(bench1Enabled)
        if (bench1Enabled) {
            addBench(localSeatedBench)
        }
        bench1 = localSeatedBench
        val localSeatedBench2 = SeatedBench(this, street, "bench2", 170f, 2)
        localSeatedBench2.setRemovable(false)
        localSeatedBench2.benchZ = z1
        setZMeters(z1)
        localSeatedBench2.setPivotRatio(0.5f)
        localSeatedBench2.benchY = z2
        localSeatedBench2.setSeatXRange(
            DelayRange(
                489.0f * viewScale,
                512.0f * viewScale
            )
        )
        addChild2(localSeatedBench2)
        addBench(localSeatedBench2)
        val localSeatedBench3 = SeatedBench(this, street, "bench3", 170f, 2)
        localSeatedBench3.setRemovable(false)
        localSeatedBench3.benchZ = z1
        setZMeters(z1)
        localSeatedBench3.setPivotRatio(0.5f)
        localSeatedBench3.benchY = z2
        localSeatedBench3.setSeatXRange(
            DelayRange(
                592.0f * viewScale,
                612.0f * viewScale
            )
        )
        addChild2(localSeatedBench3)
        addBench(localSeatedBench3)
        val localSeatedBench4 = SeatedBench(this, street, "bench4", 170f, 2)
        localSeatedBench4.setRemovable(false)
        localSeatedBench4.benchZ = z1
        setZMeters(z1)
        localSeatedBench4.setPivotRatio(0.5f)
        localSeatedBench4.benchY = z2
        localSeatedBench4.setSeatXRange(
            DelayRange(
                874.0f * viewScale,
                905.0f * viewScale
            )
        )
        addChild2(localSeatedBench4)
        addBench(localSeatedBench4)
        val localSeasonalGroundPart = SeasonalGroundPart("flowers", 170f)
        addChild2(localSeasonalGroundPart)
        localSeasonalGroundPart.setZMeters(z1)
        // Three street areas span x 110–365, 450–640 and 800–1000 times viewScale, each between
        // street.endZ and street.startZ. pickDestination and spawnPedestriansForTrain pick their
        // locations from these areas.
        updatables.add(
            StreetArea(
                this,
                street,
                110 * viewScale,
                street.endZ,
                365 * viewScale,
                street.startZ
            )
        )
        updatables.add(
            StreetArea(
                this,
                street,
                450 * viewScale,
                street.endZ,
                640 * viewScale,
                street.startZ
            )
        )
        updatables.add(
            StreetArea(
                this,
                street,
                800 * viewScale,
                street.endZ,
                1000 * viewScale,
                street.startZ
            )
        )
        createGates()
    }

    override fun createMenController(): MenController {
        return StreetPedestrians(this)
    }

    /**
     * Returning null means this street has no traffic controller.
     */
    override fun createTrafficController(): RideSceneFactory? {
        return null
    }

    /**
     * The ghost spawner gets four fixed XZ points.
     */
    override fun createSignController(): GhostSpawner? {
        val localGhostSpawner = GhostSpawner(this)
        val points = arrayOf<landscape2.Vector3>(
            Vector3.createXZ(714.0f, 1166.0f),
            Vector3.createXZ(900.0f, 1018.0f),
            Vector3.createXZ(900.0f, 1145.0f),
            Vector3.createXZ(665.0f, 982.0f)
        )
        localGhostSpawner.vectorPoints = points
        return localGhostSpawner
    }

    /**
     * Makes speedFactor times 12 men, truncated to an integer. For example, speedFactor 0.5 gives
     * 6 men, and 0.05 gives 0.6, which truncates to 0 and returns before the loop, so the do-while
     * always runs at least once.
     */
    fun spawnPedestriansForTrain(train: PassengerTrain) {
        val menController = checkNotNull(menController)
        val speedFactor = train.speedFactor * 12f
        var index = 0
        val skip = speedFactor.toInt()
        if (skip <= 0) {
            return
        }
        do {
            val man = menController.nextMan()
            // A random double is scaled by the number of areas and truncated to pick the start
            // area.
            val v =
                (RandomSource.nextDouble() * updatables.size.toFloat()).toInt()
            val updatable = updatables[v] as StreetArea
            val createLocation = updatable.createLocation()
            val location =
                if (RandomSource.nextDouble().toDouble() < 0.3) {
                    val streetSegment = roads[0] as Street
                    var side = 1
                    val left = createLocation.positionX < getStage().getWidth() / 2f
                    if (!left) {
                        side = 2
                    }
                    menController.createStreetExit(streetSegment, side)
                } else {
                    randomiseGate()
                }
            // The router finds a route from the start to the target, and the man follows it as a
            // route script.
            val path = menController.router.findRoute(createLocation, location)
            man.runScript(ManRouteScript(man, path))
            index += 1
        } while (index != skip)
    }

    /**
     * Disposes the men of every street area. Then, for each bench item that has content and is
     * disposable, it disposes that content with a one-in-two chance.
     */
    fun disposeRandomSprites() {
        for (updatable in updatables) {
            val streetArea = updatable as StreetArea
            streetArea.disposeMen()
        }

        for (bench in benches) {
            for (item in bench.items) {
                val benchItem = item as BenchItem
                val audience = benchItem.content
                if (audience != null) {
                    if (benchItem.isDisposable && RandomSource.nextDouble() < 0.5) {
                        audience.dispose()
                    }
                }
            }
        }
    }

    /**
     * Registers the street doors of houses 1, 2, 3, 4, 5, 7 and 8 and the terminal's three doors,
     * all on the first street. Each door is added both as a random location and as a location.
     * This needs houseLine to exist on the StationLandscape, since it is read here.
     */
    private fun createGates() {
        val street = streets[0] as Street
        val landscape = this.landscape as StationLandscape
        val houseRatio = landscape.houseLine.house1

        val localStreetDoorLocation = StreetDoorLocation(this, houseRatio.door, "house1", street)
        addRandomLocation(localStreetDoorLocation)
        addLocation(localStreetDoorLocation)
        val localStreetDoorLocation2 =
            StreetDoorLocation(this, landscape.houseLine.house2.door, "house2", street)
        addRandomLocation(localStreetDoorLocation2)
        addLocation(localStreetDoorLocation2)
        val localStreetDoorLocation3 =
            StreetDoorLocation(this, landscape.houseLine.house3.mainDoor, "house3", street)
        addRandomLocation(localStreetDoorLocation3)
        addLocation(localStreetDoorLocation3)
        val localStreetTerminalLocation =
            StreetDoorLocation(this, landscape.houseLine.terminal.door, "terminal1", street)
        addRandomLocation(localStreetTerminalLocation)
        addLocation(localStreetTerminalLocation)
        val localStreetTerminalLocation2 =
            StreetDoorLocation(this, landscape.houseLine.terminal.door2, "terminal2", street)
        addRandomLocation(localStreetTerminalLocation2)
        addLocation(localStreetTerminalLocation2)
        val localStreetTerminalLocation3 =
            StreetDoorLocation(this, landscape.houseLine.terminal.door3, "terminal3", street)
        addRandomLocation(localStreetTerminalLocation3)
        addLocation(localStreetTerminalLocation3)
        val localStreetDoorLocation7 =
            StreetDoorLocation(this, landscape.houseLine.house4.door, "house4", street)
        addRandomLocation(localStreetDoorLocation7)
        addLocation(localStreetDoorLocation7)
        val localStreetDoorLocation8 =
            StreetDoorLocation(this, landscape.houseLine.house5.door, "house5", street)
        addRandomLocation(localStreetDoorLocation8)
        addLocation(localStreetDoorLocation8)
        val localStreetDoorLocation9 =
            StreetDoorLocation(this, landscape.houseLine.house7.door, "house7", street)
        addRandomLocation(localStreetDoorLocation9)
        addLocation(localStreetDoorLocation9)
        val localStreetDoorLocation10 =
            StreetDoorLocation(this, landscape.houseLine.house8.door, "house8", street)
        addRandomLocation(localStreetDoorLocation10)
        addLocation(localStreetDoorLocation10)
    }
}

/**
 * The landscape's special (easter egg) mode; while it is active, bench 1 leaves the street (as
 * the town's sweeper hides in it).
 */
private val landscape4.LandscapeContext.condition: landscape4.SpecialMode
    get() = specialMode

/** The terminal's first door (door1); door2 and door3 are its others. */
private val StationScene.door: app.door.Door
    get() = door1
